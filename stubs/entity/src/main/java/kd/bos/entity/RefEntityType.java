// Stand-in for the metadata layer's reference entity type: an entity referenced by others that is not basedata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class RefEntityType extends DynamicObjectType {
	private static final long serialVersionUID = 1L;
}
