package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.EntryInfo;
import kd.sdk.annotation.SdkPublic;

/**
 * <p>Data records collection property metadata.</p>
 */
@SdkPublic
public interface ICollectionProperty extends IDataEntityProperty {
	/**
	 * <p>Entity type definition of dat record<p/>
	 *
	 * @return .
	 */
	IDataEntityType getItemType();

	/**
	 * <p>Get foreign key(column) name when generate create table statement.</p>
	 * NOTE: when this property is a one-to-many relation(primary key of parent is a part of primary key of child),
	 * do not override this method.
	 * @return .
	 */
	default String getFkFieldName() {
		// Null means no separate foreign key column.
		return null;
	}

	default boolean isEntryMustInput() {
		// By default an entry is required to have at least one row.
		return true;
	}

    /**
     * Returns null unless an implementation overrides it.
     */
    default EntryInfo getEntryInfo(Object dataEntity){
        return null;
    }

}
