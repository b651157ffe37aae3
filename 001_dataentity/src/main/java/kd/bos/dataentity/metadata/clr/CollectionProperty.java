/*
 * Resolves a list property's row type once and caches it. isEmpty treats null and an empty List
 * alike.
 */
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyDescriptor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.sdk.annotation.SdkPublic;

/**
 * A bean property holding a list of described beans. The item class comes from the annotation, or
 * else from the getter's generic return type.
 */
@SdkPublic
public class CollectionProperty extends DataEntityProperty implements ICollectionProperty {

	/**
	 * Null until getItemType resolves it.
	 */
	private IDataEntityType itemType;

	public CollectionProperty(PropertyDescriptor propertyInfo, int ordinal) {
		super(propertyInfo, ordinal);
	}

	@Override
	public IDataEntityType getItemType() {
		if (itemType == null) {
			// The getter must carry CollectionPropertyAttribute, or this lookup fails.
			Class<?> itemClass = readMethod.getAnnotation(CollectionPropertyAttribute.class).collectionItemPropertyType();
			if (itemClass == Object.class) {
				Type t = readMethod.getGenericReturnType();
				// Example: List<Order> gives Order. A raw List or a wildcard argument leaves
				// Object as the item class.
				if (t instanceof ParameterizedType && ((ParameterizedType) t).getActualTypeArguments()[0] instanceof Class) {
					itemClass = (Class<?>) ((ParameterizedType) t).getActualTypeArguments()[0];
				}
			}
			itemType = DataEntityType.getDataEntityType(itemClass);
		}
		return itemType;
	}

	@Override
	public boolean isEmpty(Object dataEntity) {
		Object value = getValue(dataEntity);
		// A value that is not a List counts as non-empty.
		return value == null || (value instanceof List && ((List<?>) value).isEmpty());
	}
}
