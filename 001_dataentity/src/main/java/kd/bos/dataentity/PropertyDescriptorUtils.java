/*
 * Reflection helpers on bean getters. They read a declared default value and find an optional
 * boolean shouldSerialize method for a property.
 */
package kd.bos.dataentity;

import java.lang.reflect.Method;

import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.ObjectConverter;

/**
 * 读取 Java 实体类属性的附加描述
 */
public final class PropertyDescriptorUtils {

	private PropertyDescriptorUtils() {
	}

	/**
	 * 读取 get 方法上 DefaultValueAttribute 声明的默认值，并转换为返回类型
	 *
	 * @return 是否声明了默认值
	 */
	public static boolean tryGetDefaultValue(Method getter, RefObject<Object> defaultValue) {
		// A null getter counts as "no default" instead of failing.
		DefaultValueAttribute att = getter == null ? null : getter.getAnnotation(DefaultValueAttribute.class);
		if (att == null) {
			return false;
		}
		// Converted with enableNull false, so a blank default on a numeric or boolean getter
		// becomes 0 or false, not null.
		defaultValue.argvalue = ObjectConverter.convert(att.value(), getter.getReturnType(), false);
		return true;
	}

	/**
	 * 无参、返回 boolean 的 shouldSerialize&lt;属性名&gt; 方法（名称不区分大小写），没有时返回 null
	 */
	public static Method getShouldSerializeMethod(Class<?> type, String propertyName) {
		String name = "shouldSerialize" + propertyName;
		// getMethods lists public methods, inherited ones included. The first match in its order
		// wins, and that order is not fixed when several names differ only by case.
		for (Method m : type.getMethods()) {
			if (m.getParameterCount() == 0 && m.getName().equalsIgnoreCase(name)
					&& (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
				return m;
			}
		}
		return null;
	}
}
