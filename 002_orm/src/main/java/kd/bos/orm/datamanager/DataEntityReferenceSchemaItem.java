/*
 * Mutable holder for one reference found in an entity type: the path of the entity holding it, the
 * simple property carrying the referenced id, the name it refers to, and an optional complex
 * property carrying the object. The setters do no checks; DataEntityReferenceSchema.add validates
 * items.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

public final class DataEntityReferenceSchemaItem {
	private String privatePropertyPath;
	
	public String getPropertyPath() {
		return privatePropertyPath;
	}
	public void setPropertyPath(String value) {
		privatePropertyPath = value;
	}
	
	private ISimpleProperty privateReferenceOidProperty;
	
	public ISimpleProperty getReferenceOidProperty() {
		return privateReferenceOidProperty;
	}
	public void setReferenceOidProperty(ISimpleProperty value) {
		privateReferenceOidProperty = value;
	}
	
	private String privateReferenceTo;
	
	public String getReferenceTo() {
		return privateReferenceTo;
	}
	public void setReferenceTo(String value) {
		privateReferenceTo = value;
	}
	
	private IComplexProperty privateReferenceObjectProperty;
	
	public IComplexProperty getReferenceObjectProperty()
	{
		return privateReferenceObjectProperty;
	}
	public void setReferenceObjectProperty(IComplexProperty value)
	{
		privateReferenceObjectProperty = value;
	}
}
