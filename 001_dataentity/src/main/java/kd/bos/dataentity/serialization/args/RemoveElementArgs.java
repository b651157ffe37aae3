/*
 * Bundles the inputs for removing one item from a collection property: a description buffer, the
 * property, the owning entity and the entity being removed, all fixed at construction.
 */
package kd.bos.dataentity.serialization.args;

import kd.bos.dataentity.metadata.ICollectionProperty;

public class RemoveElementArgs {

	private StringBuilder desc;
	private ICollectionProperty property;
	private Object baseEntity;

	/**
	 * Separate from baseEntity: this is the item leaving the collection, not the entity that holds
	 * it.
	 */
	private Object removeEntity;

	public RemoveElementArgs(StringBuilder sbDesc, ICollectionProperty property, Object entity, Object removeEntity) {
		this.desc = sbDesc;
		this.property = property;
		this.baseEntity = entity;
		this.removeEntity = removeEntity;
	}

	public Object getRemoveEntity() {
		return removeEntity;
	}

	public Object getBaseEntity() {
		return this.baseEntity;
	}

	public ICollectionProperty getProperty() {
		return this.property;
	}

	public StringBuilder getDesc() {
		return desc;
	}

}
