package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyDescriptor;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.sdk.annotation.SdkPublic;

/**
 * A bean property whose value is another described bean.
 */
@SdkPublic
public class ComplexProperty extends DataEntityProperty implements IComplexProperty {

	public ComplexProperty(PropertyDescriptor propertyInfo, int ordinal) {
		super(propertyInfo, ordinal);
	}

	@Override
	public IDataEntityType getComplexType() {
		// Looked up on every call from the declared property type, not from the class of the
		// value.
		return DataEntityType.getDataEntityType(getPropertyType());
	}

	/**
	 * A bean holds the referenced object itself, so there is no separate id property.
	 */
	@Override
	public String getRefIdPropName() {
		return null;
	}
}
