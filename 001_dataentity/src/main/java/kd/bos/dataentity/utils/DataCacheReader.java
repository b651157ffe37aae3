/*
 * Reads cached business data and entity metadata by calling methods of two classes that are looked
 * up by name when this class loads, so this module needs no compile-time link to them. The static
 * block resolves both classes and three methods once, and any failure there aborts class
 * initialization with a KDException. Callers get the shared instance through get(). Each wrapper
 * then invokes one stored Method and wraps any reflective failure in a KDException with
 * systemError.
 */
package kd.bos.dataentity.utils;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 从业务库缓存中获取数据。
 *
 */
public class DataCacheReader {

	private static Class<?> cacheReaderClass;
	private static Method loadFromCacheMethod;
	private static Class<?> entityMetadataCacheClass;
	private static Method getDataEntityType;
	private static Method getSubDataEntityType;
	static {
		try {
			// Both class lookups must succeed before any wrapper works, and each parameter array
			// must match the target signature exactly or getDeclaredMethod throws.
			cacheReaderClass = Class.forName("kd.bos.data.BusinessDataReader");
			loadFromCacheMethod = cacheReaderClass.getDeclaredMethod("loadFromCache",
					new Class[] { Object[].class, DynamicObjectType.class, boolean.class });
			
			entityMetadataCacheClass = Class.forName("kd.bos.entity.EntityMetadataCache");
			getDataEntityType = entityMetadataCacheClass.getDeclaredMethod("getDataEntityType",
					new Class[] { String.class });
			getSubDataEntityType = entityMetadataCacheClass.getDeclaredMethod("getSubDataEntityType",
					new Class[] { String.class, Collection.class });
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.systemError, "get kd.bos.dts.DtsMsgSender method error");
		}
	}

	/**
	 * The holder class delays building the instance until get() is first called, and JVM class
	 * initialization builds it only once across threads.
	 */
	private static class MessagerSenderHolder {
		private static DataCacheReader instance = new DataCacheReader();;
	}

	public static DataCacheReader get() {
		return MessagerSenderHolder.instance;
	}

	@SuppressWarnings("unchecked")
	public Map<Object, DynamicObject> loadFromCache(Object[] keys, DynamicObjectType entityType, boolean flag) {
		Map<Object, DynamicObject> loadFromCache;
		if (loadFromCacheMethod != null) {
			try {
				// The class object is passed as the invoke target, which reflection ignores when
				// the method is static; flag is boxed to Boolean for the call.
				loadFromCache = (Map<Object, DynamicObject>) loadFromCacheMethod.invoke(cacheReaderClass,
						new Object[] { keys, entityType, flag });
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.systemError, " loadFromCache error");
			}
		} else {
			loadFromCache = Collections.emptyMap();
		}
		return loadFromCache;
	}

	public DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> properties) {
		DynamicObjectType dynamicObject = null;
		if (getSubDataEntityType != null) {
			try {
				dynamicObject = (DynamicObjectType) getSubDataEntityType.invoke(entityMetadataCacheClass,
						new Object[] { entityNumber, properties });
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.systemError, " getSubDataEntityType error");
			}
		}
		// Returns null when the method was not resolved.
		return dynamicObject;
	}

	public DynamicObjectType getDataEntityType(String entityNumber) {
		DynamicObjectType dynamicObject = null;
		if (getDataEntityType != null) {
			try {
				dynamicObject = (DynamicObjectType) getDataEntityType.invoke(entityMetadataCacheClass,
						new Object[] { entityNumber });
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.systemError, " getDataEntityType error");
			}
		}
		return dynamicObject;
	}
}
