package kd.bos.dataentity.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.IListSyncFunction;
import kd.bos.dataentity.ListSync;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityWalkerEventArgs;
import kd.bos.dataentity.entity.DataEntityWalkerListner;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * Orm工具类，用于Orm实体类型的元数据获取以及对象操作，例如：<br/>
 * <li>获取Orm实体类型，例如DynamicObjectType或者强类型的DataEntityType</li> <li>遍历Orm实体对象</li>
 * <li>Orm实体对象复制</li> <li>Orm实体对象更新，列表元素的同步</li>
 * <br/>
 */
@SdkPublic
public final class OrmUtils {

	private static final Log logger = LogFactory.getLog(OrmUtils.class);

	/**
	 * 获取指定强类型实体类型的数据实体类型
	 * 
	 * @param type 强类型的Java类型，可以通过反射某个强类型的Class获取
	 * @return 数据实体类型
	 */
	public static IDataEntityType getDataEntityType(Class<?> type) {
		return DataEntityType.getDataEntityType(type);
	}
	
	/**
	 * 通过反射调用setUnmodifiable(true)，失败时只记录日志
	 * 
	 * @param dt 实体类型
	 */
	@SdkInternal
	public static void makeUnmodifiable(DynamicObjectType dt) {
		Method method;
		try {
			// getDeclaredMethod searches only the runtime class itself, not its superclasses, so a
			// subclass of DynamicObjectType ends up in the catch below.
			method = dt.getClass().getDeclaredMethod("setUnmodifiable", boolean.class);
			method.setAccessible(true);
			method.invoke(dt, true);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			// The failure is only logged, so the type stays modifiable and the caller is never
			// told.
			logger.error(e.getMessage());
		}
	}

	/**
	 * 遍历数据实体或实体列表
	 * 
	 * @param dataEntities 实体对象列表
	 * @param dt           实体类型
	 * @param callback     回调函数
	 * @param onlyDbProperty 只处理数据库属性
	 */
	public static void DataEntityWalker(Collection<? extends Object> dataEntities, IDataEntityType dt,
			DataEntityWalkerListner callback, boolean onlyDbProperty) {
		DataEntityWalkerEventArgs.DataEntityWalker(dataEntities, dt, callback, onlyDbProperty);
	}

	/**
	 * 同步两个列表中的元素，源列表中的元素集合到目标列表中
	 * 
	 * @param <SourceT>              源列表元素数据类型
	 * @param <TargetT>              目标列表元素数据类型（两个列表的元素数据类型可以不同）
	 * @param sourceList             源列表
	 * @param targetList             目标列表
	 * @param syncFunction           同步回调函数，主要关注create回调的时候数据同步<br />
	 * 
	 * @param callUpdateFuncWhenCreated true：新建对象时调用同步两个列表中的元素回调函数，false：新建对象时不调用同步两个列表对应元素回调函数
	 */
	public static <SourceT, TargetT> void sync(List<SourceT> sourceList, List<TargetT> targetList,
			IListSyncFunction<SourceT, TargetT> syncFunction, boolean callUpdateFuncWhenCreated) {
		ListSync.Sync(sourceList, targetList, syncFunction, callUpdateFuncWhenCreated);
	}

	/**
	 * 复制数据实体。
	 * 
	 * @param dataEntity  数据实体。
	 * @param onlyDbProperty 只拷贝数据库属性的值。
	 * @param clearPrimaryKeyValue 是否清理主键的值。
	 * @return 同类型的数据实体。
	 */
	public static Object clone(IDataEntityBase dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(dataEntity);
	}

	/**
	 * 复制数据实体。
	 * 
	 * @param dataEntity  数据实体。
	 * @param dt          数据实体类型。
	 * @param onlyDbProperty 只拷贝数据库属性的值。
	 * @param clearPrimaryKeyValue 是否清理主键的值。
	 * @return 同类型的数据实体。
	 */
	public static Object clone(Object dataEntity, IDataEntityType dt, boolean onlyDbProperty,
			boolean clearPrimaryKeyValue) {
		// A null entity returns null before dt is checked, so a null dt is rejected only for a
		// non-null entity.
		if (dataEntity == null) {
			return null;
		}
		if (dt == null) {
			throw new IllegalArgumentException("dt");
		}
		return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(dt, dataEntity);
	}

	/**
	 * 获取数据实体的主键值。
	 * 
	 * @param dataEntity  数据实体。
	 * @param throwOnError 是否在发生异常时抛出异常。
	 * @return 主键值。
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getPrimaryKeyValue(IDataEntityBase dataEntity, boolean throwOnError) {
		// With throwOnError false, both a null entity and a type without a primary key return null
		// instead of throwing.
		if (dataEntity == null) {
			if (throwOnError) {
				throw new IllegalArgumentException("dataEntity");
			}
			return null;
		}
		// The key is read through the entity's own type, not a type supplied by the caller.
		ISimpleProperty pk = dataEntity.getDataEntityType().getPrimaryKey();
		if (pk == null) {
			if (throwOnError) {
				throw new OrmException("OrmUtil.GetPrimaryKeyValue",
						String.format(ResManager.loadKDString("实体类型%s沒有定义主键，无法获取。", "OrmUtils_0", "bos-dataentity"),
								dataEntity.getDataEntityType().getName()));
			}
			return null;
		}
		return (T) pk.getValue(dataEntity);
	}

	/**
	 * Gets the hash code.
	 * 
	 * @param list the list
	 * @return the hash code
	 */
	@SdkInternal
	public static <T> int getListHashCode(Iterable<T> list) {
		// XOR ignores order and cancels duplicates in pairs. For example, [a,b] and [b,a] both
		// hash to a^b, and [x,x] hashes to 0, the same as an empty or null list. A null element
		// throws NullPointerException.
		int h = 0;
		if (list == null)
			return h;
		for (T item : list) {
			h ^= item.hashCode();
		}
		return h;
	}

	/**
	 * Gets the equals.
	 * 
	 * @param <T> the generic type
	 * @param x   the x
	 * @param y   the y
	 * @return the equals
	 */
	public static <T> boolean getListEquals(Iterable<T> x, Iterable<T> y) {
		// Elements are compared pairwise in order, so equal lists always get equal getListHashCode
		// values. A null element in x throws NullPointerException.
		if (x != null && y != null) {
			Iterator<T> xi = x.iterator();
			Iterator<T> yi = y.iterator();
			while (xi.hasNext()) {
				if (!yi.hasNext())
					return false;
				if (!xi.next().equals(yi.next()))
					return false;
			}
			// Once x is exhausted, y must be too. For example, [1,2] against [1,2,3] gives false.
			return !yi.hasNext();
		} else if (x == null && y == null) {
			return true;
		}
		return false;
	}

}
