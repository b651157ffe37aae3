/*
 * Contract for property metadata. It reads and writes a property value on a data entity object and
 * answers type, ordinal, read-only, default-value and emptiness queries.
 */
package kd.bos.dataentity.metadata;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IDataEntityProperty extends IMetadata {

	IDataEntityType getParent();

	Object getValueFast(Object dataEntity);
	
	void setValueFast(Object dataEntity, Object value);

	Object getValue(Object dataEntity);

	void setValue(Object dataEntity, Object value);

	Class<?> getPropertyType();

	boolean getReadOnly();

	int getOrdinal();

	boolean hasDefaultValue();

	/**
	 * Returns whether the value of the property is empty.
	 */
	boolean isEmpty(Object dataEntity);

	/**
	 * By default JSON serialization is on, there is no table group and null handling is off;
	 * implementations override these as needed.
	 */
	default boolean isJsonSerialize() {
		return true;
	}

	default String getTableGroup() {
		return null;
	}

	/**
	 * 是否开启null值指定为null(未指定过值 的值为null)
	 * @return
	 */
	default boolean isEnableNull(){
		return false;
	}
}
