/*
 * Shared base for XML writers. It turns property values into element text, and toText/fromText are
 * mirror conversions that the readers also use. It decides when a base entity allows diff-only
 * output, compares values, and pairs collection rows by primary key. Multilingual values are
 * written either as full JSON or as the single item for the binder's locale.
 */
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * XML 写入的基类：值与文本的转换、值比较、集合行按主键配对
 */
abstract class DcSerializerWrite {

	/**
	 * Millisecond precision with no zone; toText and fromText both use the JVM default time zone,
	 * so both sides must share a zone for dates to round-trip.
	 */
	static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	/**
	 * BigDecimal is compared with compareTo, so 1.0 equals 1.00. Dates are compared by millisecond
	 * value, so a Timestamp and a Date at the same instant match. Everything else goes through
	 * Objects.deepEquals, which also compares arrays element by element.
	 */
	private static final IBindEqualsFunc EQUALS = (x, y) -> {
		if (x instanceof BigDecimal && y instanceof BigDecimal) {
			return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
		}
		if (x instanceof Date && y instanceof Date) {
			return ((Date) x).getTime() == ((Date) y).getTime();
		}
		return Objects.deepEquals(x, y);
	};

	protected DcBinder _binder;
	protected boolean _serializeComplexProperty;
	protected boolean _isLocaleValueFull;

	protected DcSerializerWrite(DcBinder binder, boolean serializeComplexProperty, boolean isLocaleValueFull) {
		this._binder = binder;
		this._serializeComplexProperty = serializeComplexProperty;
		this._isLocaleValueFull = isLocaleValueFull;
	}

	/** 有同类型的基准实体时只输出差异 */
	protected boolean shouldCompare(IDataEntityType dt, Object baseEntity) {
		if (baseEntity == null) {
			return false;
		}
		IDataEntityType baseDt = _binder.getDataEntityType(baseEntity);
		// A base with no known type is still compared. Otherwise the two types must be the same
		// object or share a name, and a base of another type leads to full output.
		return baseDt == null || baseDt == dt || (dt != null && Objects.equals(baseDt.getName(), dt.getName()));
	}

	/** 数值按 compareTo、日期按时间、数组按内容，其余按 equals */
	protected IBindEqualsFunc getEqualsFunc(Class<?> type) {
		// The type is ignored: every caller gets the same shared comparer.
		return EQUALS;
	}

	protected String convertToString(ISimpleProperty property, Object entity, Object value) {
		return convertToString(property, entity, value, null);
	}

	/** 值转文本；需要 CDATA 输出时置 isCData.argvalue 为 true */
	protected String convertToString(ISimpleProperty property, Object entity, Object value, RefObject<Boolean> isCData) {
		String text;
		if (value == null) {
			return null;
		} else if (value instanceof ILocaleValue) {
			if (_isLocaleValueFull) {
				text = SerializationUtils.toJsonString(value);
			} else {
				Object item = ((ILocaleValue<?>) value).getItem(_binder.getLCId());
				// Without full locale output only the binder's locale item is written; a missing
				// item yields null text.
				text = item == null ? null : toText(item);
			}
		} else {
			text = toText(value);
		}
		// CDATA is requested when the text has leading or trailing whitespace, markup characters,
		// line breaks, tabs or two spaces in a row, which plain element text would escape or could
		// lose; for example " a" or "x<y" set the flag.
		if (isCData != null && text != null && (!text.equals(text.trim()) || text.matches("(?s).*([<>&\\r\\n\\t]|  ).*"))) {
			isCData.argvalue = true;
		}
		return text;
	}

	/** 两个集合行的主键值相同（且非空）时视为同一行 */
	protected boolean listItemEquatable(List<Object> currentList, List<Object> baseList, Object s, Object t,
			ISupplier<String> message) {
		IDataEntityType dt = _binder.getDataEntityType(s);
		// The key comes from the row's own type, so a row with no binder type or no primary key
		// ends the comparison with an OrmException whose text starts with the caller-supplied
		// message.
		ISimpleProperty pk = dt == null ? null : dt.getPrimaryKey();
		if (pk == null) {
			throw new OrmException("listItemEquatable", message.get()
					+ ResManager.loadKDString("集合元素没有主键，无法比较差异。", "DcSerializerWrite_0", "bos-dataentity"));
		}
		Object sv = pk.getValue(s);
		// An empty key never matches, so rows that have no id yet are never paired with a base
		// row.
		return !isEmptyPk(sv) && EQUALS.equals(sv, pk.getValue(t));
	}

	static boolean isEmptyPk(Object v) {
		// Null, the empty string and numeric zero all count as an empty key.
		return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0);
	}

	static String toText(Object value) {
		if (value instanceof Date) {
			return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
		} else if (value instanceof byte[]) {
			return Base64.getEncoder().encodeToString((byte[]) value);
		} else if (value instanceof BigDecimal) {
			// toPlainString avoids exponent form, so 1E+3 is written as 1000.
			return ((BigDecimal) value).toPlainString();
		} else if (value instanceof Enum) {
			// Enums are written by constant name, which fromText reads back with Enum.valueOf.
			return ((Enum<?>) value).name();
		}
		return value.toString();
	}

	/** toText 的逆转换 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object fromText(String text, Class<?> type) {
		// Text-like or unknown target types take the text unchanged, including null and empty
		// text.
		if (type == String.class || type == Object.class || type == null) {
			return text;
		}
		// Empty text means null for object types; for primitives it falls through to ConvertUtils.
		if (text == null || (text.isEmpty() && !type.isPrimitive())) {
			return null;
		}
		if (Date.class.isAssignableFrom(type)) {
			try {
				long time = new SimpleDateFormat(DATE_FORMAT).parse(text).getTime();
				// The parsed instant is rewrapped as the exact Date subclass requested, so a
				// Timestamp property gets a Timestamp.
				return type == java.sql.Timestamp.class ? new java.sql.Timestamp(time)
						: type == java.sql.Date.class ? new java.sql.Date(time) : new Date(time);
			} catch (ParseException e) {
				throw new OrmException("fromText", e.getMessage(), e);
			}
		} else if (type == byte[].class) {
			return Base64.getDecoder().decode(text);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, text);
		}
		// Other types, such as numbers and booleans, go through Commons BeanUtils ConvertUtils.
		return ConvertUtils.convert(text, type);
	}
}
