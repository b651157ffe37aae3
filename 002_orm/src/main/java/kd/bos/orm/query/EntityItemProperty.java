/*
 * Binds one metadata property, together with its name, to the item that supplies it in a query.
 * EntityItem creates these while building its tree. When EntityItem adopts them from a fully
 * loaded rebuild, replaceFullPropertiesEntityItem repoints them to the adopting item.
 */
package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 属性
 *
 * @see EntityItem
 */
public class EntityItemProperty {

	/**
	 * 本属性所在的项
	 */
	private EntityItem entityItem;
	/**
	 * 本属性名称
	 */
	private String propertyName;
	/**
	 * 本属性的类型
	 */
	private IDataEntityProperty propertyType;

	EntityItemProperty(EntityItem entityItem, IDataEntityProperty property, Map<String, IDataEntityType> entityTypeCache) {
		this.entityItem = entityItem;
		this.propertyName = property.getName();
		this.propertyType = property;
	}

	@Override
	public String toString() {
		return propertyName;
	}

	/**
	 * 替换为父项为(fullProperties)的项
	 * 
	 * @param entityItem
	 */
	void replaceFullPropertiesEntityItem(EntityItem entityItem) {
		this.entityItem = entityItem;
	}

	public EntityItem getEntityItem() {
		return entityItem;
	}

	/**
	 * 本属性名称
	 */
	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * 本属性的类型
	 */
	public IDataEntityProperty getPropertyType() {
		return propertyType;
	}
}
