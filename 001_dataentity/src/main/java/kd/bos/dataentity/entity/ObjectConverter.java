/*
 * One static entry point, convert, dispatches on the target class in a fixed order. Null and blank
 * input are handled first, then values that already fit, then numbers, boolean, String, Date,
 * locale text and enums. Anything left goes to ConvertUtils. Primitive targets are widened to
 * their wrapper first, so both forms behave the same.
 */
package kd.bos.dataentity.entity;

import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * 把属性值转换为读取方要的类型（DynamicObject 的 get 与各类型化读取方法）。
 * <ul>
 * <li>null 与数值、布尔类型上的空白字符串：允许 null 时得 null，否则得该类型的缺省值（0、false，其他类型为 null）</li>
 * <li>已是目标类型的值原样返回</li>
 * <li>数值之间、数值文本到数值；数值或 "1"/"true" 到布尔；任意值到 String（toString）</li>
 * <li>Date：毫秒数、纯数字文本、"yyyy-MM-dd HH:mm:ss" 或 "yyyy-MM-dd" 文本</li>
 * <li>多语言文本：普通值作为当前语言的文本；枚举：按常量名</li>
 * <li>其余交给 commons-beanutils 的 ConvertUtils</li>
 * </ul>
 */
public final class ObjectConverter {

	private ObjectConverter() {
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> T convert(Object value, Class<T> cls, boolean enableNull) {
		if (cls == null) {
			// With no target class, the value passes through unchanged and unchecked.
			return (T) value;
		}
		// Example: int.class becomes Integer.class, so primitives share the wrapper branches
		// below.
		Class<?> type = cls.isPrimitive() ? MethodType.methodType(cls).wrap().returnType() : cls;
		// Boolean counts as numeric here only so that blank text maps to false.
		boolean numeric = Number.class.isAssignableFrom(type) || type == Boolean.class;
		// Example: convert("  ", int.class, false) gives 0, and with enableNull true gives null.
		// For String targets, blank text is kept as is.
		if (value == null || (numeric && value instanceof String && ((String) value).trim().isEmpty())) {
			return enableNull ? null : (T) defaultValue(type);
		}
		if (type.isInstance(value)) {
			return (T) value;
		}
		if (Number.class.isAssignableFrom(type) && (value instanceof Number || value instanceof String || value instanceof Boolean)) {
			// Everything numeric passes through BigDecimal. true becomes 1, false 0, and
			// non-numeric text throws NumberFormatException.
			BigDecimal d = value instanceof Boolean ? ((Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO)
					: new BigDecimal(value.toString().trim());
			// Narrowing truncates and can wrap. "12.9" gives 12, and values beyond the int range
			// lose their high bits.
			if (type == Integer.class) return (T) Integer.valueOf(d.intValue());
			if (type == Long.class) return (T) Long.valueOf(d.longValue());
			if (type == BigDecimal.class) return (T) d;
			if (type == Double.class) return (T) Double.valueOf(d.doubleValue());
			if (type == Float.class) return (T) Float.valueOf(d.floatValue());
			if (type == Short.class) return (T) Short.valueOf(d.shortValue());
			if (type == Byte.class) return (T) Byte.valueOf(d.byteValue());
			if (type == BigInteger.class) return (T) d.toBigInteger();
		}
		if (type == Boolean.class) {
			if (value instanceof Number) {
				// Any non-zero number is true. Example: 2 gives true, 0.0 gives false.
				return (T) Boolean.valueOf(((Number) value).doubleValue() != 0);
			}
			String s = value.toString().trim();
			// Only "1" or "true" in any case is true. "yes" or "2" as text gives false.
			return (T) Boolean.valueOf("1".equals(s) || "true".equalsIgnoreCase(s));
		}
		if (type == String.class) {
			return (T) value.toString();
		}
		if (type == Date.class) {
			return (T) toDate(value);
		}
		// isAssignableFrom also accepts interfaces such as ILocaleString, so those get a
		// LocaleString built from the text.
		if (type.isAssignableFrom(LocaleString.class)) {
			return (T) new LocaleString(value.toString());
		}
		if (type.isEnum() && value instanceof String) {
			// Matches the exact constant name. An unknown name throws IllegalArgumentException.
			return (T) Enum.valueOf((Class<Enum>) type, (String) value);
		}
		return (T) ConvertUtils.convert(value, type);
	}

	private static Object defaultValue(Class<?> type) {
		if (type == Boolean.class) return Boolean.FALSE;
		if (type == BigDecimal.class) return BigDecimal.ZERO;
		if (type == BigInteger.class) return BigInteger.ZERO;
		// Other numeric types get 0 converted through the branches above.
		if (Number.class.isAssignableFrom(type)) return convert(0, type, true);
		return null;
	}

	private static Date toDate(Object value) {
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String s = value.toString().trim();
		// Digit-only text is read as epoch milliseconds, just like a Number.
		if (s.matches("-?\\d+")) {
			return new Date(Long.parseLong(s));
		}
		try {
			// Text longer than 10 characters is parsed as date plus time, otherwise as date only,
			// using the default time zone.
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Cannot convert to Date: " + s, e);
		}
	}
}
