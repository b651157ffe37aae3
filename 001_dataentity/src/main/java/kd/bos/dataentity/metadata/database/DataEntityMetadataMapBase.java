package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IMetadata;

/**
 * Maps one piece of entity metadata (a type or a property) to the database.
 */
public abstract class DataEntityMetadataMapBase<K extends IMetadata> {

	protected final K metadata;

	protected DataEntityMetadataMapBase(K metadata) {
		this.metadata = metadata;
	}

	/**
	 * The name, and so toString, comes from the mapped metadata, not from any table or column.
	 */
	public String getName() {
		return metadata.getName();
	}

	@Override
	public String toString() {
		return getName();
	}
}
