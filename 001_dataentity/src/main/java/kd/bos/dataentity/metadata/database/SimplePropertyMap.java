/*
 * Pairs a simple property with the column built for it; DataEntityTypeMap uses these pairs to find
 * full-index columns.
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * A simple property and its column.
 */
public class SimplePropertyMap extends DataEntityMetadataMapBase<ISimpleProperty> {

	/**
	 * Its name can differ from the property's, through an alias or the "_enp" suffix.
	 */
	private final DbMetadataColumn dbColumn;

	public SimplePropertyMap(ISimpleProperty property, DbMetadataColumn dbColumn) {
		super(property);
		this.dbColumn = dbColumn;
	}

	public ISimpleProperty getDataEntityProperty() {
		return metadata;
	}

	public DbMetadataColumn getDbColumn() {
		return dbColumn;
	}
}
