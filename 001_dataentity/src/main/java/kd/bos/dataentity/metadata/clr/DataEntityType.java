/*
 * Builds and caches reflective metadata for a Java class used as a data entity: its name, table
 * name, db-ignore flag, route key, kind flag and the properties taken from its annotated getters.
 * getDataEntityType is the entry point and keeps one instance per class in a static concurrent
 * map. A per-class lock object makes one thread build a given class while others wait and then
 * reuse the result. initialize reads the class annotation, then walks the bean property
 * descriptors and turns getters marked as simple, complex or collection into property objects that
 * point back at this type. Dirty-state and primary-key snapshot calls go through a state handler
 * created on first use.
 */
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.CustomRouteMap;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 描述实体类型(IDataEntity)的元数据信息
 */
@SdkPublic
public final class DataEntityType implements IDataEntityType {

	/**
	 * Set only after initialize succeeds; volatile so the unlocked fast path in getDataEntityType
	 * sees instances that another thread finished building.
	 */
	private volatile boolean loaded = false;

	/**
	 * Filled in by an owning type's initialize when this type is the item type of one of its
	 * collection properties.
	 */
	IDataEntityType parent = null;

	private Class<?> type;

	private String name;

	/**
	 * 对应的数据库表名/视图名
	 */
	private String tableName;

	private boolean isDbIgnore;

	/**
	 * Created on the first state call by createDataEntityStateHandler and reused afterwards.
	 */
	private IGetDataEntityStateHandler getDataEntityStateHandler;

	/**
	 * 实体缓存类型
	 */

	private DataEntityCacheType cacheType = DataEntityCacheType.Share;

	/**
	 * Built once in initialize; primitive and enum types get an empty collection rather than null.
	 */
	private DataEntityPropertyCollection properties;

	/**
	 * Stays null when no simple property is marked as primary key.
	 */
	private ISimpleProperty primaryKey = null;

	private DataEntityTypeFlag flag = DataEntityTypeFlag.forValue(0);

	private List<ISimpleProperty> sortProperties;

	private String dbRouteKey;

	private transient Object dataEntityReferenceSchema;

	/**
	 * One DataEntityType per Class. Entries are removed only when initialize() throws, so a type is
	 * described once for the life of the JVM.
	 */
	private static Map<Class<?>, DataEntityType> _dtCache = new ConcurrentHashMap<>();
	/**
	 * Per-class lock objects; an entry lives only while its class is being looked up under lock.
	 */
	private static ConcurrentHashMap<Class<?>, Object> lockMap = new ConcurrentHashMap<>();

	public static IDataEntityType getDataEntityType(Class<?> type) {
		if (type == null) {
			throw new ORMDesignException("??????", ResManager.loadKDString("根据Type类型获取实体类型DataEntityType失败，Type类型不能为空！",
					"DataEntityType_0", "bos-dataentity"));
		}
		// Fast path without locking: only entries already marked loaded are returned here, so an
		// entry still being initialized falls through to the lock.
		DataEntityType value = _dtCache.get(type);
		if (value != null && value.isLoaded()) {
			return value;
		}
		Object lockObj = null;
		// Threads racing for the same class receive the same lock object from this map.
		synchronized (lockMap) {
			lockObj = lockMap.computeIfAbsent(type, k -> new Object());
		}
		synchronized (lockObj) {
			// Re-read under the lock, so a thread that waited picks up the instance the first
			// thread stored.
			value = _dtCache.get(type);
			if (value == null) {
				value = new DataEntityType(type);
				// Stored before initialize runs; Java monitors are reentrant, so a nested lookup
				// of the same class by the same thread during initialize finds this entry rather
				// than building another.
				_dtCache.put(type, value);
				try {
					value.initialize();
				} catch (RuntimeException | Error e) {
					// On failure both the entry and the lock are dropped so a later call starts
					// over; the original exception is rethrown.
					_dtCache.remove(type);
					lockMap.remove(type);
					throw e;
				}
				value.setLoaded(true);
			}
			// Once the type is built the lock is no longer needed; later callers take the fast
			// path.
			lockMap.remove(type);
		}
		return value;
	}

	private void setLoaded(boolean value) {
		loaded = true;
	}

	private boolean isLoaded() {
		return loaded;
	}

	/**
	 * Only stores the class; the annotation-derived fields and properties are filled only when
	 * built through getDataEntityType, which calls initialize.
	 */
	public DataEntityType(Class<?> type) {
		this.type = type;
	}

	public Class<?> getDataEntityClass() {
		return this.type;
	}

	private void initialize() {
		// The flag is computed first because the property scan below is skipped for Primitive.
		flag = GetDataEntityTypeFlag();
		DataEntityTypeAttribute typeAtt = type.getAnnotation(DataEntityTypeAttribute.class);
		// 初始化name
		if (typeAtt != null && !typeAtt.name().isEmpty()) {
			name = typeAtt.name();
		} else {
			// With no annotation name, a class SaleOrder gets the name "SaleOrder".
			name = type.getSimpleName();
		}

		// 初始化tableName
		if (typeAtt != null && !typeAtt.tableName().isEmpty()) {
			// tableName stays null when the annotation is absent or its tableName is blank.
			tableName = typeAtt.tableName();
		}

		if (typeAtt != null) {
			isDbIgnore = typeAtt.isDbIgnore();
			dbRouteKey = typeAtt.dbRouteKey();
		}

		if (flag == DataEntityTypeFlag.Primitive) {
			properties = new DataEntityPropertyCollection(new ArrayList<IDataEntityProperty>(0), this, false);
		} else {
			PropertyDescriptor[] propertyInfos = PropertyUtils.getPropertyDescriptors(type);
			ArrayList<IDataEntityProperty> list = new ArrayList<>(propertyInfos.length);
			// Ordinals count only accepted getters: descriptors a (unannotated), b (simple), c
			// (collection) give b ordinal 0 and c ordinal 1.
			int ordinal = 0;
			DataEntityProperty property;
			for (PropertyDescriptor pitem : propertyInfos) {
				// 实体约定对象属性必须包含get方法
				Method readMethod = pitem.getReadMethod();
				// Properties without a getter are skipped.
				if (readMethod == null) {
					continue;
				}
				// The checks are tried in this order, so a getter carrying both the simple and the
				// complex annotation becomes a simple property.
				if (readMethod.isAnnotationPresent(SimplePropertyAttribute.class)) {
					property = new SimpleProperty(pitem, ordinal++);

					// Each flagged key overwrites the previous one, so with several the last in
					// descriptor order is kept.
					if (((SimpleProperty) property).isPrimaryKey()) {
						primaryKey = (ISimpleProperty) property;
					}
					property.parent = this;
					list.add(property);
				} else if (readMethod.isAnnotationPresent(ComplexPropertyAttribute.class)) {
					property = new ComplexProperty(pitem, ordinal++);
					property.parent = this;
					list.add(property);
				} else if (readMethod.isAnnotationPresent(CollectionPropertyAttribute.class)) {
					CollectionProperty cproperty = new CollectionProperty(pitem, ordinal++);
					cproperty.parent = this;
					// Links a nested entity type back to this owner; item types of other
					// implementations are left untouched.
					if (cproperty.getItemType() instanceof DataEntityType) {
						((DataEntityType) cproperty.getItemType()).parent = this;
					}
					list.add(cproperty);
				}
			}
			list.trimToSize();
			properties = new DataEntityPropertyCollection(list, this, false);
		}
	}

	public Object createInstance() {
		try {
			// Needs an accessible no-argument constructor; the two reflective exceptions are
			// wrapped in OrmException.
			return this.type.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new OrmException("DataEntityType.CreateInstance", e.getMessage(), e);
		}
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/**
	 * 实体主键
	 *
	 * @return
	 */
	public ISimpleProperty getPrimaryKey() {
		return this.primaryKey;
	}

	/**
	 * 类型
	 *
	 * @return
	 */
	public DataEntityTypeFlag getFlag() {
		return flag;
	}

	/**
	 * 实体的缓存类型
	 *
	 * @return
	 */
	public DataEntityCacheType getCacheType() {
		return this.cacheType;
	}

	/**
	 * Affects every caller, since one instance is shared per class.
	 */
	@SdkInternal
	public void setCacheType(DataEntityCacheType value) {
		cacheType = value;
	}

	private DataEntityTypeFlag GetDataEntityTypeFlag() {

		// Checks run in order: an enum returns Primitive before the final check is reached; a
		// class matching none is Class.
		if (this.type.isPrimitive() || this.type.isEnum()) {
			return DataEntityTypeFlag.Primitive;
		}

		if (Modifier.isAbstract(this.type.getModifiers())) {
			return DataEntityTypeFlag.Abstract;
		}

		if (Modifier.isFinal(this.type.getModifiers())) {
			return DataEntityTypeFlag.Final;
		}

		if (this.type.isInterface()) {
			return DataEntityTypeFlag.Interface;
		}

		return DataEntityTypeFlag.Class;
	}

	/**
	 * 判断是否为脏对象 true：发生变化（属性变更、集合增加、修改、删除）
	 *
	 * @return
	 */
	public boolean isDirty(Object dataEntity) {
		return getDataEntityState(dataEntity).getDataEntityDirty();
	}

	@SdkInternal
	public DataEntityState getDataEntityState(Object dataEntity) {
		// Handler is built lazily; the synchronized method makes only one thread build it.
		createDataEntityStateHandler();
		return getDataEntityStateHandler.apply(dataEntity);
	}

	private synchronized void createDataEntityStateHandler() {
		if (getDataEntityStateHandler == null) {
			getDataEntityStateHandler = createGetDataEntityStateHandler(this);
		}
	}

	public void setFromDatabase(Object dataEntity) {
		getDataEntityState(dataEntity).setFromDatabase(true);
	}

	public void setFromDatabase(Object dataEntity, boolean clearDirty) {
		// Passes clearDirty through to the state, unlike the one-argument overload.
		getDataEntityState(dataEntity).setFromDatabase(true, clearDirty);
	}

	/**
	 * 从实体上获取得到对应的值，如果实体上无键对应的值，则返回默认值 目前仅仅包含：是否在数据库中存在
	 */

	private static IGetDataEntityStateHandler createGetDataEntityStateHandler(DataEntityType dt) {
		// Looks for a bean property named exactly "dataEntityState" on the entity class; the
		// chosen handler is cached by the caller.
		Class<?> type = dt.getDataEntityClass();
		PropertyDescriptor stateProperty = null;
		PropertyDescriptor[] propertyInfos = PropertyUtils.getPropertyDescriptors(type);

		for (PropertyDescriptor propertyDescriptor : propertyInfos) {
			if (propertyDescriptor.getName().equals("dataEntityState")) {
				stateProperty = propertyDescriptor;
				break;
			}
		}

		// 实体没有dataEntityState属性时，始终视为脏数据
		if (stateProperty == null) {
			// A new AlwaysDirtyDataEntityState is returned per call, so values set on one are not
			// seen by the next call.
			return new IGetDataEntityStateHandler() {

				@Override
				public DataEntityState apply(Object dataEntity) {
					return new AlwaysDirtyDataEntityState(dt);
				}

			};
		}
		// Ordinal -1 keeps this accessor outside the ordinary property numbering.
		final DataEntityProperty dataProperty = new DataEntityProperty(stateProperty, -1);

		return new IGetDataEntityStateHandler() {

			@Override
			public DataEntityState apply(Object dataEntity) {
				return (DataEntityState) dataProperty.getValue(dataEntity);
			}

		};

	}

	/**
	 * State used for classes without a dataEntityState property: reports everything dirty and
	 * ignores change and dirty updates.
	 */
	private final static class AlwaysDirtyDataEntityState extends DataEntityState {
		private DataEntityType dt;

		public AlwaysDirtyDataEntityState(DataEntityType dt) {

			this.dt = dt;
		}

		public boolean getDataEntityDirty() {
			return true;
		}

		public List<IDataEntityProperty> GetDirtyProperties() {
			ArrayList<IDataEntityProperty> properties = new ArrayList<>();
			// Copies all the type's properties into a new list, so callers may modify the result.
			properties.addAll(dt.getProperties());
			return properties;
		}

		@Override
		public List<IDataEntityProperty> GetDirtyProperties(boolean includehasDefualt) {
			ArrayList<IDataEntityProperty> properties = new ArrayList<>();
			properties.addAll(dt.getProperties());
			return properties;
		}

		public void setPropertyChanged(PropertyChangeEvent e) {
		}

		public void setDirty(boolean newValue) {
		}

		public long[] getDirtyFlags() {
			// No dirty flags are tracked, so an empty array is returned.
			return new long[0];
		}

		public void setDirtyFlags(long[] values) {
		}

		public void setDirty(ISimpleProperty prop, boolean newValue) {
		};

	}

	public final List<IDataEntityProperty> getDirtyProperties(Object dataEntity) {
		return getDataEntityState(dataEntity).GetDirtyProperties();
	}

	@Override
	public final List<IDataEntityProperty> getDirtyProperties(Object dataEntity, boolean includehasDefualt) {
		return getDataEntityState(dataEntity).GetDirtyProperties(includehasDefualt);
	}

	public final void setDirty(Object dataEntity, boolean newValue) {
		getDataEntityState(dataEntity).setDirty(newValue);
	}

	@Override
	public final PkSnapshotSet getPkSnapshot(Object dataEntity) {
		return getDataEntityState(dataEntity).getPkSnapshotSet();
	}

	@Override
	public final void setPkSnapshot(Object dataEntity, PkSnapshotSet pkSnapshotSet) {
		getDataEntityState(dataEntity).setPkSnapshotSet(pkSnapshotSet);
	}

	/**
	 * 实体类型名称，未在注解中指定时为类的简单名称
	 *
	 * @return
	 */
	public String getName() {
		return name;
	}

	public String toString() {
		return this.getName();
	}

	/**
	 * 表别名
	 */
	public String getAlias() {
		return this.tableName;
	}

	/**
	 * 表别名
	 */
	public void setAlias(String tableName) {
		this.tableName = tableName;
	}

	public IDataEntityType getParent() {
		return parent;
	}

	/**
	 * 获取当前对象的主对象，此类型始终返回null
	 *
	 * @return
	 */
	public Object getParent(Object currentObject) {
		return null;
	}

	/**
	 * 对所有者是否有数据库交互，如BOS单据头为false,而单据体为true
	 *
	 * @return
	 */
	public boolean isDbIgnore() {
		return isDbIgnore;
	}

	@SdkInternal
	public void setDbIgnore(boolean value) {
		isDbIgnore = value;
	}

	public List<ISimpleProperty> getSortProperties() {
		// Created empty on first access and the same list returned afterwards; callers fill it
		// themselves.
		if (this.sortProperties == null) {
			this.sortProperties = new ArrayList<>();
		}
		return this.sortProperties;
	}

	/**
	 * 获取实体对应的数据库路由键
	 * 
	 * @return 优先根据实体ID，查询用户配置的数据路由，如果没有配置，取元数据的路由配置。
	 */
	public final String getDBRouteKey() {
		// A route configured for this entity name wins; e.g. with no custom entry the annotation's
		// dbRouteKey (null without annotation) is returned.
		String customDBRouteKey = CustomRouteMap.getDBRouteKey(this.name);
		return customDBRouteKey == null ? dbRouteKey : customDBRouteKey;
	}

	@Override
	public boolean isEmpty(Object dataEntity) {
		// A null entity is empty; otherwise it is empty only when every property reports empty, so
		// a type with no properties gives true.
		if (dataEntity == null) {
			return true;
		}
		for (IDataEntityProperty prop : this.getProperties()) {
			if (!prop.isEmpty(dataEntity)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 如果此值需要给客户端序列化可加入该属性，如台账根实体等；
	 *
	 * @return
	 */
	@Override
	public List<IDataEntityProperty> getJsonSerializerProperties() {
		return getProperties();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public Set<String> getFullIndexFields() {
		// A new empty set on each call.
		return new HashSet<String>();
	}

	@Override
	public boolean isFullIndexDataSynced() {
		return false;
	}

	@Override
	public Object createInstance(boolean isQueryObj) {
		return createInstance();
	}

	@Override
	public Object getDataEntityReferenceSchema() {
		// Transient, so this value is not kept by Java serialization.
		return this.dataEntityReferenceSchema;
	}

	@Override
	public void setDataEntityReferenceSchema(Object dataEntityReferenceSchema) {
		this.dataEntityReferenceSchema = dataEntityReferenceSchema;
	}
}
