package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IComplexProperty;

/**
 * A reference property and the mapping of the referenced type, which has its own tables. That
 * mapping is built on first use, so types that refer to each other do not loop.
 */
public class ComplexPropertyMap extends DataEntityMetadataMapBase<IComplexProperty> {

	private DataEntityTypeMap complexPropertyTypeMap;

	public ComplexPropertyMap(IComplexProperty property) {
		super(property);
	}

	/**
	 * Synchronized so concurrent first calls build and keep one map; every later call returns that
	 * same instance.
	 */
	public synchronized DataEntityTypeMap getComplexPropertyTypeMap() {
		if (complexPropertyTypeMap == null) {
			complexPropertyTypeMap = new DataEntityTypeMap(metadata.getComplexType());
		}
		return complexPropertyTypeMap;
	}
}
