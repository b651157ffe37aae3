/*
 * Bundles the inputs for an edit on one XML element: a description buffer, the dom4j element, the
 * entity type and the entity it belongs to. Only the type and the entity can be swapped after
 * construction.
 */
package kd.bos.dataentity.serialization.args;

import kd.bos.dataentity.metadata.IDataEntityType;

import org.dom4j.Element;

public class EditElementArgs {

	private StringBuilder desc;
	private Element element;
	private IDataEntityType dataEntityType;
	private Object baseEntity;

	public EditElementArgs(StringBuilder sbDesc, Element element, IDataEntityType dt, Object entity) {
		this.desc = sbDesc;
		this.element = element;
		this.dataEntityType = dt;
		this.baseEntity = entity;
	}

	/**
	 * Hands back the caller's own builder, so text appended through it shows up in the caller's
	 * description.
	 */
	public StringBuilder getDesc() {
		return this.desc;
	}

	public Element getElement() {
		return this.element;
	}

	public IDataEntityType getDataEntityType() {
		return this.dataEntityType;
	}

	public void setDataEntityType(IDataEntityType dataEntityType) {
		this.dataEntityType = dataEntityType;
	}

	public Object getBaseEntity() {
		return this.baseEntity;
	}

	public void setBaseEntity(Object baseEntity) {
		this.baseEntity = baseEntity;
	}

}
