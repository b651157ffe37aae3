/*
 * Indexes the reference properties of an entity type. A reference is a complex property whose
 * ref-id property exists among the same type's properties. Each becomes an item linking the simple
 * id property, the complex property's name and the path of the entity holding it. Items are
 * grouped first by property path, with "" for the root, and then by id property; add validates
 * each item before storing it. getReferenceSchema builds the index once per type through create,
 * which walks collection properties recursively with PropertyStockNode tracking the path. It then
 * stores the index on the type for reuse.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.entity.PropertyStockNode;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;

public final class DataEntityReferenceSchema {
	
	/**
	 * Maps property path to a map from id property to item; each id property appears at most once
	 * per path.
	 */
	private HashMap<String, HashMap<ISimpleProperty, DataEntityReferenceSchemaItem>> _dict = new HashMap<String, HashMap<ISimpleProperty, DataEntityReferenceSchemaItem>>();
	
	/**
	 * Requires a non-null item, an id property and a non-empty ReferenceTo; a null path becomes
	 * "". If the object property has a complex type, that type needs a primary key of the same
	 * property type as the id property.
	 */
	public void add(DataEntityReferenceSchemaItem item)
	{
		if (item == null)
			throw new ORMArgInvalidException("01", BosRes.get("bos-ormengine", "DataEntityReferenceSchema_0", "扫描实体引用属性定义情况时添加元素失败，扫描结果不能为空！"));
		if (item.getPropertyPath() == null)
			item.setPropertyPath("");
		if (item.getReferenceOidProperty() == null)
			throw new ORMArgInvalidException("02", BosRes.get("bos-ormengine", "DataEntityReferenceSchema_1", "扫描实体引用属性定义情况时添加元素失败，引用属性[ReferenceOidProperty]不能为空！"));
		if (StringUtils.isEmpty(item.getReferenceTo()))
			throw new ORMArgInvalidException("03", BosRes.get("bos-ormengine", "DataEntityReferenceSchema_2", "扫描实体引用属性定义情况时添加元素失败，引用属性指向[ReferenceTo]不能为空！"));
		if (item.getReferenceObjectProperty() != null 
				&& item.getReferenceObjectProperty().getComplexType() != null)
		{
			if (item.getReferenceObjectProperty().getComplexType().getPrimaryKey() == null)
				throw new ORMDesignException("04", BosRes.get("bos-ormengine", "DataEntityReferenceSchema_3", "扫描实体引用属性定义情况时添加元素失败，携带值的复杂属性[{0}]必须包含主键，否则在加载时无法找到对应关系！", item.getReferenceObjectProperty().getName()));
			if (item.getReferenceObjectProperty().getComplexType().getPrimaryKey().getPropertyType() != item.getReferenceOidProperty().getPropertyType())
				throw new ORMDesignException("05", BosRes.get("bos-ormengine", "DataEntityReferenceSchema_4", "扫描实体引用属性定义情况时添加元素失败，携带值的复杂属性[{0}]主键类型和引用的类型不一致！", item.getReferenceObjectProperty().getName()));
		}
			
		HashMap<ISimpleProperty, DataEntityReferenceSchemaItem> oidItems = null;
		// Creates the inner map the first time a path is seen.
		if ((oidItems = _dict.get(item.getPropertyPath())) == null)
		{
			oidItems = new HashMap<ISimpleProperty, DataEntityReferenceSchemaItem>();
			_dict.put(item.getPropertyPath(), oidItems);
		}

		// A second item for the same id property on the same path is rejected.
		if (oidItems.get(item.getReferenceOidProperty()) != null)
			throw new ORMDesignException("06", BosRes.get("bos-ormengine", "DataEntityReferenceSchema_5", "扫描实体引用属性定义情况时添加元素失败，要添加的属性[{0}]已经添加过了！", item.getReferenceOidProperty().getName()));
		oidItems.put(item.getReferenceOidProperty(), item);
		
	}
	
	public Iterable<DataEntityReferenceSchemaItem> getItemsByPropertyPath(String propertyPath)
	{
		return getItemsByPropertyPath(propertyPath, false);
	}

	/**
	 * Always returns a new list, which is empty for an unknown path. With the flag set, items
	 * without an object property are left out. Order follows HashMap iteration.
	 */
	public Iterable<DataEntityReferenceSchemaItem> getItemsByPropertyPath(String propertyPath, boolean mustHaveReferenceObjectProperty)
	{
		if (propertyPath == null)
			propertyPath = "";
		Map<ISimpleProperty, DataEntityReferenceSchemaItem> oidItems = null;
		List<DataEntityReferenceSchemaItem> items = new ArrayList<DataEntityReferenceSchemaItem>();
		
		if ((oidItems = _dict.get(propertyPath)) != null)
		{
			for (DataEntityReferenceSchemaItem item : oidItems.values())
			{
				if (mustHaveReferenceObjectProperty)
				{
					if (item.getReferenceObjectProperty() == null) continue;
				}
				items.add(item);
			}
		}
		return items;
	}
	
	/**
	 * Returned by create whenever nothing is found, so every type without references holds this
	 * same instance.
	 */
	private static final DataEntityReferenceSchema _empty = new DataEntityReferenceSchema();
	/**
	 * Computes the schema only when none is stored on the type, so later calls reuse it whatever
	 * onlyDbProperty they pass. Returns null when the schema has no items.
	 */
	public DataEntityReferenceSchema getReferenceSchema(IDataEntityType dt, boolean onlyDbProperty)
	{
		if (dt == null)
			throw new ORMArgInvalidException("07", BosRes.get("bos-ormengine", "DataEntityReferenceSchema_6", "分析一个指定的实体类型获取其引用定义情况失败，要分析的实体类型不能为空！"));

		DataEntityReferenceSchema result = (DataEntityReferenceSchema)dt.getDataEntityReferenceSchema();

		if (result == null)
		{
			result = create(dt, onlyDbProperty);
			dt.setDataEntityReferenceSchema(result);
		}
		if (result._dict.size() == 0)
			return null;
		return result;
	}

	private DataEntityReferenceSchema create(IDataEntityType dt, boolean onlyDbProperty)
	{
		DataEntityReferenceSchema schema = new DataEntityReferenceSchema();
		PropertyStockNode stack = new PropertyStockNode(dt);
		searchDataEntityReferenceSchema(dt, schema, stack, onlyDbProperty);
		if (schema._dict.isEmpty())
			return _empty;
		return schema;
	}

	/**
	 * Records references of the current type under the current path, then recurses into each
	 * collection's item type with the next path node. onlyDbProperty filters only the collection
	 * properties.
	 */
	private static void searchDataEntityReferenceSchema(IDataEntityType dt, DataEntityReferenceSchema schema, PropertyStockNode stock, boolean onlyDbProperty)
	{
		//查找直属实体的引用字段
		for (final IComplexProperty cp : dt.getProperties().getComplexProperties(false))
		{
			DataEntityReferenceSchemaItem schemaItem = new DataEntityReferenceSchemaItem();
			IDataEntityProperty dataEntityProperty = dt.getProperties().get(cp.getRefIdPropName());
			// Complex properties whose ref-id property is absent are skipped. A ref-id property
			// that is not simple fails the cast below.
			if (dataEntityProperty != null) {
				ISimpleProperty sp = (ISimpleProperty)dataEntityProperty;
				schemaItem.setReferenceOidProperty(sp);
				schemaItem.setReferenceTo(cp.getName());
				schemaItem.setPropertyPath(stock.getPropertyPath());
				schemaItem.setReferenceObjectProperty(cp);
				schema.add(schemaItem);
			}
		}
		//递归查找集合引用的字段
		for (final ICollectionProperty colp : dt.getProperties().getCollectionProperties(onlyDbProperty))
		{
			searchDataEntityReferenceSchema(colp.getItemType(), schema, stock.CreateNextNode(colp), onlyDbProperty);
		}
	}

}
