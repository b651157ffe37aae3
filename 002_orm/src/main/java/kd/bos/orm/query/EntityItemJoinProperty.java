/*
 * Describes how a child item joins its parent: which property on the parent side and which on the
 * child side form the join, plus the original parent property. The property-based constructor
 * chooses the pair from the kind of property: an explicit join property, a locale or collection
 * property, or a base data reference, and rejects anything else. Afterwards, while the child-side
 * key is owned by an entry type, it is replaced by the key of that entry's parent type. EntityItem
 * attaches one of these to each child it builds.
 */
package kd.bos.orm.query;

import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IJoinProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.impl.ORMConfiguration;

/**
 *
 * join属性.此属性在父项以join的方式加入<br>
 * 
 */
public class EntityItemJoinProperty {
	private EntityItem parentEntityItem;

	/**
	 * join属性在父项中的原属性<br/>
	 * 如果原父属性是IJoinProperty,此为原parent属性
	 */
	private IDataEntityProperty parentOriginProperty;

	/**
	 * join属性在父项中的属性类型<br/>
	 * 如果原父属性是IJoinProperty,此为IJoinProperty.getFKProperty()
	 */
	private IDataEntityProperty parentJoinProperty;

	/**
	 * join属性在子项中的属性类型
	 */
	private IDataEntityProperty subJoinProperty;
	/**
	 * 原父属性是IJoinProperty.
	 */
	private boolean iJoinProperty = false;

	/**
	 * Takes both sides as given; the parent side also serves as the original property.
	 */
	EntityItemJoinProperty(EntityItem parentEntityItem, IDataEntityProperty parentJoinProperty,
			IDataEntityProperty subJoinProperty) {
		this.parentEntityItem = parentEntityItem;
		this.parentOriginProperty = parentJoinProperty;
		this.parentJoinProperty = parentJoinProperty;
		this.subJoinProperty = subJoinProperty;
	}

	EntityItemJoinProperty(EntityItem parentEntityItem, IDataEntityProperty property,
			Map<String, IDataEntityType> entityTypeCache) {
		this.parentEntityItem = parentEntityItem;
		this.parentOriginProperty = property;
		// An IJoinProperty supplies both sides itself: its FK property on the parent and its join
		// property on the child.
		if (property instanceof IJoinProperty) {
			parentJoinProperty = ((IJoinProperty) property).getFKProperty();
			subJoinProperty = ((IJoinProperty) property).getJoinProperty();
			this.iJoinProperty = true;
		} else {
			parentJoinProperty = property;
			if (property instanceof DynamicLocaleProperty) {
				//本地化 存储主表id 并联合子表id
				subJoinProperty = parentEntityItem.entityType.getPrimaryKey();
			} else if (property instanceof ICollectionProperty) { // DynamicCollectionProperty
				// Multi-basedata joins on a synthetic key named after the parent's primary key
				// alias, typed Long when that key's type is java.lang.Long and String otherwise.
				if (ORMConfiguration.isMulBasedataProp(property)) {
					String name = parentEntityItem.entityType.getPrimaryKey().getAlias();
					DynamicSimpleProperty type;
					if ("java.lang.Long".equalsIgnoreCase(parentEntityItem.entityType.getPrimaryKey().getPropertyType().getName())) {
						type = new MultiSelectProperty(name, Long.class, null, parentEntityItem.entityType);
					} else {
						type = new MultiSelectProperty(name, String.class, null, parentEntityItem.entityType);
					}
					type.setAlias(name);
					subJoinProperty = type;
				} else {
					//存储主表id 并联合子表父fk
					subJoinProperty = parentEntityItem.entityType.getPrimaryKey();
				}
			} else if (property instanceof IComplexProperty) {
				IComplexProperty cp = (IComplexProperty) property;
				IDataEntityType type = cp.getComplexType();
				// A reference without a complex type resolves its base data type through the
				// shared cache.
				if (cp.getComplexType() == null) {// 另处理非完全对象的情况。
					type = ORMConfiguration.innerGetBaseDataEntityType(cp, entityTypeCache);
				}
				subJoinProperty = type.getPrimaryKey();
			} else {
				throw new IllegalArgumentException(
						BosRes.get("bos-ormengine", "EntityItemJoinProperty_0", "不支持该join属性:{0}", property));
			}
		}
		//分录类型时逐级取上级实体的主键
		while (ORMConfiguration.isEntryEntityType(subJoinProperty.getParent())) {
			this.subJoinProperty = subJoinProperty.getParent().getParent().getPrimaryKey();
		}
	}

	@Override
	public String toString() {
		// Renders as "parentName:childName", e.g. "customer:id".
		return parentJoinProperty.getName() + ":" + subJoinProperty.getName();
	}

	/**
	 * 替换为父项为(fullProperties)的项
	 * 
	 * @param entityItem
	 */
	void replaceFullPropertiesEntityItem(EntityItem entityItem) {
		// Lets the link follow a parent that was replaced by a fully loaded item.
		this.parentEntityItem = entityItem;
	}

	/**
	 * @return 父项
	 */
	public EntityItem getParentEntityItem() {
		return parentEntityItem;
	}

	/**
	 * @return join属性在子项中的属性类型
	 */
	public IDataEntityProperty getSubJoinPropertyType() {
		return subJoinProperty;
	}

	/**
	 * @return join属性在父项中的属性类型
	 */
	public IDataEntityProperty getParentJoinPropertyType() {
		return parentJoinProperty;
	}

	/**
	 * @return join属性在父项中的原属性
	 */
	public IDataEntityProperty getParentOriginProperty() {
		return parentOriginProperty;
	}

	public boolean isIJoinProperty() {
		return iJoinProperty;
	}

}
