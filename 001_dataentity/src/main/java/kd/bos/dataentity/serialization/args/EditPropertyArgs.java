/*
 * Bundles the inputs for an edit on one property's XML element: a description buffer, the
 * property, its dom4j element and the owning entity. Only the entity has a setter.
 */
package kd.bos.dataentity.serialization.args;

import kd.bos.dataentity.metadata.IDataEntityProperty;

import org.dom4j.Element;

public class EditPropertyArgs {

	private StringBuilder desc;
	private IDataEntityProperty property;
	private Element element;
	private Object baseEntity;

	public EditPropertyArgs(StringBuilder sbDesc, IDataEntityProperty property, Element propElement, Object entity) {
		this.desc = sbDesc;
		this.property = property;
		this.element = propElement;
		this.baseEntity = entity;
	}

	/**
	 * Returns the builder passed in, so appended text reaches the caller.
	 */
	public StringBuilder getDesc() {
		return this.desc;
	}

	public Element getElement() {
		return this.element;
	}

	public Object getBaseEntity() {
		return this.baseEntity;
	}

	public void setBaseEntity(Object baseEntity) {
		this.baseEntity = baseEntity;
	}

	public IDataEntityProperty getProperty() {
		return this.property;
	}

}
