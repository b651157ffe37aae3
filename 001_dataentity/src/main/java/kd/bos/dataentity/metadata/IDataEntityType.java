/*
 * Contract for entity type metadata. It covers creating instances; exposing properties, the
 * primary key and sort properties; and tracking dirty state, database origin and primary-key
 * snapshots for a given data entity object. Several members have defaults that report absence, so
 * implementers override only what their type supports.
 */
package kd.bos.dataentity.metadata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IDataEntityType extends IMetadata {

	/**
	 * Create an instance of the class.
	 * @return an instance
	 */
	Object createInstance();
	
	@SdkInternal
	Object createInstance(boolean createEntryIndex);
	
	/**
	 * Get the extended inheritance ID
	 * @return the extended name, by default the name of this type
	 */
	default String getExtendName() {
		// Falls back to this type's own name unless an implementation overrides it.
		return getName();
	}

	@SdkInternal
	void setAlias(@SuppressWarnings("hiding") String alias);
	
	@SdkInternal
	Object getDataEntityReferenceSchema();

	@SdkInternal
	void setDataEntityReferenceSchema(Object dataEntityReferenceSchema);
	
	DataEntityPropertyCollection getProperties();
	
	@SdkInternal
	default String getVersion() {
		return "";
	}
	
	/**
	 * A null return means the type has no such system property; getModifierProperty,
	 * getCreateTimeProperty and getCreatedByProperty follow the same rule.
	 */
	default IModifyTimeProperty getModifyTimeProperty() {
		return null;
	}
	
	default IModifierProperty getModifierProperty() {
		return null;
	}
	
	default ICreateTimeProperty getCreateTimeProperty() {
		return null;
	}

	/**
	 * Returns a boxed Boolean, FALSE by default, so callers must unbox it or compare with equals.
	 */
	default Boolean isForceUpdateModifier(){return Boolean.FALSE;};

	/**
	 * Property that represent the sys-defined majia-field related created user.
	 * @return Property object or null while not exists.
	 */
	default ICreatedByProperty getCreatedByProperty() {
		return null;
	}

	ISimpleProperty getPrimaryKey();
	
	List<ISimpleProperty> getSortProperties();

	DataEntityTypeFlag getFlag();
	
	boolean isDirty(Object dataEntity);

	boolean isEmpty(Object dataEntity);
	
	@SdkInternal
	DataEntityCacheType getCacheType();

	String getDBRouteKey();

	@SdkInternal
	List<IDataEntityProperty> getDirtyProperties(Object dataEntity);

	@SdkInternal
	List<IDataEntityProperty> getDirtyProperties(Object dataEntity, boolean ignoreChildren);

	@SdkInternal
	void setDirty(Object dataEntity, boolean isDirty);

	void setFromDatabase(Object dataEntity);

	void setFromDatabase(Object dataEntity, boolean isRecursive);

	@SdkInternal
	PkSnapshotSet getPkSnapshot(Object dataEntity);

	@SdkInternal
	default boolean isQueryObj(Object dataEntity) {
		return false;
	}

	@SdkInternal
	void setPkSnapshot(Object dataEntity, PkSnapshotSet pkSnapshotSet);
	
	IDataEntityType getParent();
	
	Object getParent(Object dataEntity);
	
	@SdkInternal
	List<IDataEntityProperty> getJsonSerializerProperties();
	
	@SdkInternal
	default boolean isUnmodifiable() {
		return false;
	}
	
	/**
	 * No-op by default, matching isUnmodifiable returning false.
	 */
	@SdkInternal
	default void checkUnmodifiable() {}
	
	@SdkInternal
	default Set<String> getFullIndexFields() {
		// Builds a new empty set on each call, so adding to the result changes nothing in the
		// type.
		return new HashSet<String>();
	}
	
	@SdkInternal
	boolean isFullIndexDataSynced();
}
