// Stand-in for the metadata layer's entry entity type: the type of an entity's entry rows (their own table, a foreign key to the parent).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
	private static final long serialVersionUID = 1L;

	public EntryType() {
	}

	public EntryType(String name) {
		super(name);
	}
}
