// Stand-in for the metadata layer's basedata entity type: master data (customers, materials...) that other entities reference.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataEntityType extends DynamicObjectType {
	private static final long serialVersionUID = 1L;

	public BasedataEntityType(String name) {
		super(name);
	}
}
