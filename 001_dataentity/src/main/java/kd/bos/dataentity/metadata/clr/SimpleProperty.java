/*
 * Describes one getter annotated as a simple scalar property. The constructor copies the
 * annotation's settings (name, column alias, database type, encryption, table group, nullability,
 * primary key) into fields. The default value and a should-serialize method are looked up on first
 * use and cached, with a private sentinel object meaning "no default". These drive resetValue and
 * shouldSerializeValue. isEmpty and isEmptyValue treat null, empty strings, numeric zero and a
 * zero-millisecond date as empty.
 */
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.PropertyDescriptorUtils;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public final class SimpleProperty extends DataEntityProperty implements ISimpleProperty{
    
	private static final Log logger = LogFactory.getLog(SimpleProperty.class);

	/**
	 * These flags record that a lookup has run, so a null or absent result is not looked up again.
	 */
	private boolean shouldSerializeQueried;
	private boolean defaultValueQueried;
	private boolean primaryKey;
	private String alias;
	private int dbType;
	private boolean encrypt;
	private boolean enableNull;

	/**
	 * 字段所属的数据表组
	 */
	private String tableGroup;

	public SimpleProperty(PropertyDescriptor propertyInfo, int ordinal) {
		super(propertyInfo, ordinal);

		// 取得简单属性元数据
		SimplePropertyAttribute spAtt = this.readMethod.getAnnotation(SimplePropertyAttribute.class);
		// 是否主键
		this.primaryKey = spAtt.isPrimaryKey();
		// 如果未指定属性名称，则取get方法名去掉前缀后的部分
		if (!spAtt.name().isEmpty()) {
			this.name = spAtt.name();
		} else {
			// Without an annotation name, the first three characters of the getter name are
			// dropped, e.g. getBillNo gives BillNo.
			this.name = propertyInfo.getReadMethod().getName().substring(3);
		}
		// 所对应的表字段名
		this.alias = spAtt.alias();

		// 字段所对应的数据库类型
		this.dbType = spAtt.dbType();
		// 对所有者是否有数据库交互，如BOS单据头为false,而单据体为true
		this.setDbIgnore(spAtt.isDbIgnore());
		// 是否加密
		this.encrypt = spAtt.isEncrypt();
		// 所属数据表组
		this.tableGroup = spAtt.tableGroup();
		this.enableNull = spAtt.isEnableNull();
	}

	/**
	 * 是否支持多语言
	 */
	@Override
	public boolean isLocalizable() {
		return false;
	}

	/**
	 * 重置为默认值
	 *
	 * @param dataEntity
	 */
	@Override
	public void resetValue(Object dataEntity) {
		// Read-only properties are untouched, and a property with no default keeps its current
		// value.
		if (!getReadOnly()) {
			Object defValue = getDefaultValue(dataEntity);
			if (defValue != _noValue) {
				setValue(dataEntity, defValue);
			}
		}
		;
	}

	/**
	 * 判断属性在进行序列化时是否应该被序列化 示例1，两属性如果都为false时，不序列化： public bool FilterInfo { get; set; } public bool
	 * ShouldSerializeFilterInfo() { return (this.FilterInfo || this.Index); }
	 *
	 * @param dataEntity
	 * @return
	 */
	@Override
	public boolean shouldSerializeValue(Object dataEntity) {
		// The should-serialize method is consulted only when a default exists; if invoking it
		// throws, the error is logged and the default comparison below decides.
		if (getShouldSerializeMethod() != null) {
			try {
				// 只有在存在默认值的情况下才有可能会调用xxxShouldXXX方法，否则没有判断的必要
				if (getDefaultValue(dataEntity) != _noValue) {
					return (Boolean) shouldSerializeMethod.invoke(dataEntity);
				}
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}

		// 如果默认值为"_noValue"表示没有默认值,此时就不应该考虑此属性值是否需要序列化,因为其一直是需要序列化的，故返回true即可,到免再去判断
		// 否则就算序列化后再次进行反序列化给此对象时，其此属性值也可能是null,这样此时如果此属性的值不可以为null的话就会有问题了.
		Object defaultValue = getDefaultValue(dataEntity);
		if (defaultValue != _noValue) {
			// With default 0, a value of 0 gives false (not serialized) and a value of 5 gives
			// true.
			return !ObjectUtils.nullSafeEquals(defaultValue, getValue(dataEntity));
		} else {
			return true;
		}
	}

	/**
	 * 属性的默认值，只在第一次使用时查询
	 */
	private Object _defaultValue = _noValue;
	/**
	 * Sentinel distinct from null, so null can still be a real default value.
	 */
	private static Object _noValue = new Object();

	private Object getDefaultValue(Object dataEntity) {
		if (!defaultValueQueried) {
			RefObject<Object> tempRef__defaultValue = new RefObject<>(_defaultValue);
			// The default is read through an out-parameter; when the lookup reports failure the
			// sentinel replaces whatever was written.
			boolean tempVar = PropertyDescriptorUtils.tryGetDefaultValue(this.readMethod, tempRef__defaultValue);
			_defaultValue = tempRef__defaultValue.argvalue;
			if (!tempVar) {
				_defaultValue = _noValue;
			}
			defaultValueQueried = true;
		}
		return _defaultValue;
	}

	private Method shouldSerializeMethod;

	private Method getShouldSerializeMethod() {
		if (!shouldSerializeQueried) {
			// Looked up on the getter's declaring class by this property's name, which may come
			// from the annotation.
			shouldSerializeMethod = PropertyDescriptorUtils.getShouldSerializeMethod(this.readMethod.getDeclaringClass(),
					this.getName());
			shouldSerializeQueried = true;
		}
		return shouldSerializeMethod;
	}


	/**
	 * 属性别名，通常与表字段名称对应
	 *
	 * @return
	 */
	@Override
	public String getAlias() {
		return alias;
	}

	/**
	 * 属性别名，通常与表字段名称对应
	 */
	@SdkInternal
	public void setAlias(String value) {
		alias = value;
	}

	/**
	 * 是否主键
	 *
	 * @return
	 */
	@Override
	public boolean isPrimaryKey() {
		return primaryKey;
	}

	@SdkInternal
	public void setPrimaryKey(boolean value) {
		primaryKey = value;
	}

	/**
	 * 对应数据库类型
	 *
	 * @return
	 */
	@Override
	public int getDbType() {
		return dbType;
	}

	@SdkInternal
	public void setDbType(int value) {
		dbType = value;
	}

	/**
	 * 是否加密
	 *
	 * @return
	 */
	@Override
	public boolean isEncrypt() {
		return encrypt;
	}

	@SdkInternal
	public void setEncrypt(boolean value) {
		encrypt = value;
	}

	@Override
	public String getTableGroup() {
		return tableGroup;
	}

	public void setTableGroup(String value) {
		tableGroup = value;
	}

	/**
	 * Primitive numeric classes; boxed numbers are matched by the Number check instead, and char
	 * and boolean are in neither.
	 */
	final static Set<Class<?>> numberTypes = new HashSet<Class<?>>() {
		private static final long serialVersionUID = 1L;

		{
			add(byte.class);
			add(short.class);
			add(int.class);
			add(long.class);
			add(double.class);
			add(float.class);
		}
	};

	/**
	 * 是否有数据
	 */
	@Override
	public boolean isEmpty(Object dataEntity) {
		Object v = getValue(dataEntity);
		return isEmptyValue(v, this.getPropertyType());
	}

	@SdkInternal
	public static boolean isEmptyValue(Object v, Class<?> cls) {
		if (v == null) {
			return true;
		}
		if (String.class.isAssignableFrom(cls)) {
			return StringUtils.isEmpty((String) v);
		} else if (numberTypes.contains(cls) || Number.class.isAssignableFrom(cls)) {
			return isEmptyNumber((Number) v);
		} else if (Date.class.isAssignableFrom(cls)) {
			return v == null || v.equals(new java.sql.Date(0L));
		} else {
			throw new OrmException("####","not support!!!");
		}
	}

	/**
	 * Parses the number's toString with '.' as decimal separator into a BigDecimal and compares
	 * with BigDecimal.equals, e.g. Integer 0 gives "0", which equals zero (empty), while 5 does
	 * not; a parse failure is logged and counts as not empty.
	 */
	static boolean isEmptyNumber(Number v) {
		if (v == null) {
			return true;
		}

		// 无论在任何国家的语言表现中，BigDecimal的字符串表现都是美元的格式
		// 但是落表数据可能是欧元的字符串格式表现。这样BigDecimal处理就会出现问题
		// 所以使用BigDecimal前必须转换为美元的字符串表现格式

		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');

		String pattern = "#.#";
		DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
		decimalFormat.setParseBigDecimal(true);

		// parse the string
		try {
			BigDecimal bigDecimal = (BigDecimal) decimalFormat.parse(v.toString());
			return bigDecimal.equals(new BigDecimal(0));
		} catch (ParseException e) {
			logger.error(e.getMessage());
			return false;
		}
	}

	public String toString() {
		// E.g. a property named BillNo prints as "BillNoSimpleProperty".
		return name + this.getClass().getSimpleName();
	}

	public void setDirty(Object dataEntity, boolean newValue) {
	}

	/**
	 * This getter is itself annotated as a simple property named EnableNull.
	 */
	@Override
	@SimplePropertyAttribute(name = "EnableNull")
	public boolean isEnableNull() {
		return this.enableNull;
	}

	@SimplePropertyAttribute(name = "EnableNull")
	public void setEnableNull(boolean value) {
		this.enableNull = value;
	}
}
