package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.ICollectionProperty;

/**
 * An entry (or locale) property and the mapping of its item type, a child table.
 */
public class CollectionPropertyMap extends DataEntityMetadataMapBase<ICollectionProperty> {

	private final DataEntityTypeMap collectionItemPropertyTypeMap;

	/**
	 * The item map is built by the parent type's map, with its foreign key column already linked
	 * to the parent table.
	 */
	public CollectionPropertyMap(ICollectionProperty property, DataEntityTypeMap itemTypeMap) {
		super(property);
		this.collectionItemPropertyTypeMap = itemTypeMap;
	}

	public ICollectionProperty getDataEntityProperty() {
		return metadata;
	}

	public DataEntityTypeMap getCollectionItemPropertyTypeMap() {
		return collectionItemPropertyTypeMap;
	}
}
