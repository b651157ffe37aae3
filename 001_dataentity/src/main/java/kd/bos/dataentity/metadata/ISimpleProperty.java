package kd.bos.dataentity.metadata;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * A property holding one plain value, mapped to one table column.
 */
@SdkPublic
public interface ISimpleProperty extends IDataEntityProperty {

	boolean isPrimaryKey();

	/**
	 * @return the column type, a java.sql.Types code
	 */
	int getDbType();

	boolean isEncrypt();

	boolean shouldSerializeValue(Object dataEntity);

	boolean isLocalizable();

	void resetValue(Object dataEntity);

	/**
	 * 0 means not a privacy field.
	 */
	default int getPrivacyType() {
		// By default no property is a privacy field.
		return 0;
	}

	/**
	 * Rough storage length of one value, used to estimate row sizes.
	 */
	default long getEstimatedLen() {
		// Strings count 255 and all other types 8: two strings and a long come to 518.
		return getPropertyType() == String.class ? 255 : 8;
	}

	/**
	 * A new column for the table mapping; the mapping fills in name, type and table.
	 */
	@SdkInternal
	default DbMetadataColumn createDBColumn() {
		return new DbMetadataColumn();
	}

	/**
	 * The value to write on save; audit properties override it.
	 */
	@SdkInternal
	default Object getSaveValue(Object dataEntity, OperateOption option, RowOperateType type) {
		// By default saves the current value, whatever the option and operation.
		return getValue(dataEntity);
	}
}
