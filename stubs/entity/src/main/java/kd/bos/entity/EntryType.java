// Stand-in for the metadata layer's entry entity type: the type of an entity's entry rows (their own table, a foreign key to the parent).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType implements IEntryType {
	private static final long serialVersionUID = 1L;

	public EntryType(String name) {
		super(name);
	}

	/** The row order is kept in the property "seq", where the entry has one. */
	@Override
	public IDataEntityProperty getSeqProperty() {
		return getProperties().get("seq");
	}
}
