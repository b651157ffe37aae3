// Stand-in for the metadata layer's entry property: the collection property that holds an entity's entry rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
	private static final long serialVersionUID = 1L;

	public EntryProp(String name, DynamicObjectType entryType) {
		super(name, entryType);
	}
}
