/*
 * A simple property of a dynamic type, holding the column settings that DataEntityTypeMap copies
 * into a column: primary key, SQL type, encryption, nullability and table group. Value storage and
 * the default value come from DynamicProperty. It is never localizable, a value is only serialized
 * when it differs from the default, and equality adds the key flag, SQL type and table group to
 * the base comparison.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.SimpleProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * A simple property of a dynamic entity type: one plain value, one table column.
 */
@SdkPublic
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty, Serializable {

	private static final long serialVersionUID = -3170361376227286316L;

	private boolean primaryKey;
	/**
	 * A java.sql.Types code, copied to the column as its SQL type.
	 */
	private int dbType;
	/**
	 * When true, DataEntityTypeMap maps the property to a String column whose name ends in "_enp".
	 */
	private boolean encrypt;
	private boolean enableNull;
	/**
	 * A blank group keeps the column in the main table; any other value places it in that
	 * extension table.
	 */
	private String tableGroup;

	public DynamicSimpleProperty() {
	}

	public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
		super(name, propertyType, defaultValue, false);
	}

	@Override
	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean value) {
		primaryKey = value;
	}

	@Override
	public int getDbType() {
		return dbType;
	}

	public void setDbType(int value) {
		dbType = value;
	}

	@Override
	public boolean isEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean value) {
		encrypt = value;
	}

	@Override
	public boolean isEnableNull() {
		return enableNull;
	}

	public void setEnableNull(boolean value) {
		enableNull = value;
	}

	@Override
	public String getTableGroup() {
		return tableGroup;
	}

	public void setTableGroup(String value) {
		tableGroup = value;
	}

	@Override
	public boolean isLocalizable() {
		return false;
	}

	/**
	 * A value is serialized only when it differs from the default value.
	 */
	@Override
	public boolean shouldSerializeValue(Object dataEntity) {
		// Two nulls count as equal, so a null value with a null default is not serialized; a value
		// of 5 with a default of 0 is.
		return !ObjectUtils.nullSafeEquals(getDefaultValue(), getValue(dataEntity));
	}

	@Override
	public void resetValue(Object dataEntity) {
		// The entity must be a DynamicObject, or the cast throws.
		resetDTValue((DynamicObject) dataEntity);
	}

	@Override
	public boolean isEmpty(Object dataEntity) {
		return SimpleProperty.isEmptyValue(getValue(dataEntity), getPropertyType());
	}

	@Override
	protected boolean isEquals(Object obj) {
		DynamicSimpleProperty other = (DynamicSimpleProperty) obj;
		// Encryption and nullability are not compared, so two properties that differ only in those
		// count as equal.
		return super.isEquals(obj) && primaryKey == other.primaryKey && dbType == other.dbType
				&& StringUtils.equals(tableGroup, other.tableGroup);
	}
}
