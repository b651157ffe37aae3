// Stand-in for the sharding engine's value converter: turns a value into the given Java class.
package kd.bos.xdb.merge.resultset;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ObjectConverter {
	@SuppressWarnings("unchecked")
	public static <T> T convert(Object value, Class<T> cls) {
		return (T) convertValue(value, cls);
	}

	private static Object convertValue(Object v, Class<?> c) {
		if (v == null || c == null || c == Object.class || c.isInstance(v)) {
			return v;
		}
		if (c == String.class) {
			return v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : String.valueOf(v);
		}
		if (c == Boolean.class || c == boolean.class) {
			if (v instanceof Number) {
				return ((Number) v).intValue() != 0;
			}
			String s = v.toString().trim();
			return "1".equals(s) || "true".equalsIgnoreCase(s);
		}
		if (c == Character.class || c == char.class) {
			if (v instanceof Boolean) {
				return (Boolean) v ? '1' : '0';
			}
			String s = v.toString();
			return s.isEmpty() ? null : s.charAt(0);
		}
		if (Date.class.isAssignableFrom(c)) {
			long t = v instanceof Date ? ((Date) v).getTime() : v instanceof Number ? ((Number) v).longValue() : parseDate(v.toString());
			return c == Timestamp.class ? new Timestamp(t) : c == java.sql.Date.class ? new java.sql.Date(t) : new Date(t);
		}
		BigDecimal n;
		if (v instanceof Boolean) {
			n = (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		} else if (v instanceof Date) {
			n = BigDecimal.valueOf(((Date) v).getTime());
		} else if (v instanceof Number) {
			n = new BigDecimal(v.toString());
		} else {
			n = new BigDecimal(v.toString().trim());
		}
		if (c == Long.class || c == long.class) {
			return n.longValue();
		} else if (c == Integer.class || c == int.class) {
			return n.intValue();
		} else if (c == Short.class || c == short.class) {
			return n.shortValue();
		} else if (c == Byte.class || c == byte.class) {
			return n.byteValue();
		} else if (c == Double.class || c == double.class) {
			return n.doubleValue();
		} else if (c == Float.class || c == float.class) {
			return n.floatValue();
		} else if (c == BigDecimal.class) {
			return n;
		} else if (c == BigInteger.class) {
			return n.toBigInteger();
		}
		throw new IllegalArgumentException("Cannot convert " + v.getClass().getName() + " to " + c.getName());
	}

	private static long parseDate(String s) {
		String t = s.trim();
		try {
			return new SimpleDateFormat(t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(t).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Cannot convert '" + s + "' to a date", e);
		}
	}
}
