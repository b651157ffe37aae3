/*
 * Builds an immutable chain while walking an entity graph. Each child node points back to the node
 * it came from and records the property entered and the type found there. The path is built once
 * per node, from the root down, and then cached.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 遍历实体时的属性栈节点：根节点为实体类型，其后每个节点是进入的复杂或集合属性。
 * getPropertyPath 给出从根起的属性名路径，根为 ""，例如 "entry.subentry"。
 */
public final class PropertyStockNode {

	public IDataEntityType DataEntityType;

	/**
	 * Null only at the root, which also has no Property.
	 */
	public PropertyStockNode Previous;

	public IDataEntityProperty Property;

	/**
	 * Built on first call. Nodes are immutable, so it never needs recomputing.
	 */
	private String propertyPath;

	public PropertyStockNode(IDataEntityType root) {
		this.DataEntityType = root;
	}

	private PropertyStockNode(PropertyStockNode previous, IDataEntityProperty property, IDataEntityType dt) {
		this.Previous = previous;
		this.Property = property;
		this.DataEntityType = dt;
	}

	public PropertyStockNode CreateNextNode(ICollectionProperty property) {
		// For a collection, the node's type is the row type.
		return new PropertyStockNode(this, property, property.getItemType());
	}

	/**
	 * The caller passes the runtime type, which may be narrower than the declared complex type.
	 */
	public PropertyStockNode CreateNextNode(IComplexProperty property, IDataEntityType actualType) {
		return new PropertyStockNode(this, property, actualType);
	}

	public String getPropertyPath() {
		if (propertyPath == null) {
			if (Previous == null || Property == null) {
				propertyPath = "";
			} else {
				String prev = Previous.getPropertyPath();
				// Example: root, then "entry", then "subentry". The first child yields "entry",
				// and the next yields "entry.subentry".
				propertyPath = prev.isEmpty() ? Property.getName() : prev + "." + Property.getName();
			}
		}
		return propertyPath;
	}
}
