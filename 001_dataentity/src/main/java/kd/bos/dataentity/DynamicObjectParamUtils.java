/*
 * Static switches for dynamic entities, read from system properties on each call. Any value other
 * than a case-insensitive true turns this one off.
 */
package kd.bos.dataentity;

/**
 * 动态实体的全局参数
 */
public final class DynamicObjectParamUtils {

	private DynamicObjectParamUtils() {
	}

	/**
	 * 保存时是否自动填写修改人与修改时间；系统属性 dynamicobject.enableUpdateModify，缺省开启
	 */
	public static boolean isEnableUpdateModify() {
		return Boolean.parseBoolean(System.getProperty("dynamicobject.enableUpdateModify", "true"));
	}
}
