/*
 * Walks a set of data entities and their nested objects, calling a listener once per group of
 * objects that share a type. The public entry checks its arguments, copies the entities into a
 * list and starts a recursion. Each level first fires the callback for the current group, then
 * descends into complex properties, grouped by property and resolved type, and then into
 * collection properties, whose items from all parent entities are merged into one group. A
 * PropertyStockNode chain records the path from the root type to each group, and any failure is
 * logged with that path, the type's properties and sample entities before it is rethrown.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.IDataEntityBinder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * DataEntityWalkerEventArgs
 */
public final class DataEntityWalkerEventArgs extends EventObject
{

	private static final long serialVersionUID = -1310202937538372735L;
	private static final String STRING = "??????";
	private static final String BOS_DATAENTITY = "bos-dataentity";
	private static final Log LOG = LogFactory.getLog(DataEntityWalkerEventArgs.class);
	private int count;
	private Iterable<Object> dataEntities;
	private IDataEntityType dataEntityType;
	private PropertyStockNode propertyStock;
	
	public DataEntityWalkerEventArgs(Object source) {
		super(source);
	}
	
	/// <summary>
	/// 数据实体类型实例个数
	/// </summary>
	public int getCount()
	{
		return this.count;
	}
	private void setCount(int value)
	{
		this.count = value;
	}

	/// <summary>
	/// 数据实体类型实例集合
	/// </summary>
	public Iterable<Object> getDataEntities()
	{
		return this.dataEntities;
	}
	private void setDataEntities(Iterable<Object> value)
	{
		this.dataEntities = value;
	}

	/**
	 * The walker always stores a List here, so the cast holds for the events it raises; an
	 * instance made only through the constructor has null entities.
	 */
	public Object[] toArray() {
		return ((List<Object>)this.dataEntities).toArray();
	}

	/// <summary>
	/// 数据实体的元数据类型
	/// </summary>
	public IDataEntityType getDataEntityType()
	{
		return this.dataEntityType;
	}
	private void setDataEntityType(IDataEntityType value)
	{
		this.dataEntityType = value;
	}

	/// <summary>
	/// 数据实体数据项属性栈
	/// </summary>
	public PropertyStockNode getPropertyStock()
	{
		return this.propertyStock;
	}
	private void setPropertyStock(PropertyStockNode value)
	{
		this.propertyStock = value;
	}
	
	public static void DataEntityWalker(Collection<? extends Object> dataEntities, IDataEntityType dt, DataEntityWalkerListner callback, boolean onlyDbProperty)
	{
		if (dataEntities == null)
			throw new ORMArgInvalidException(STRING,ResManager.loadKDString("构造搜索器DataEntityWalker失败,构造参数:实体dataEntities不能为空！","DataEntityWalkerEventArgs_0",BOS_DATAENTITY));
		if (dt == null)
			throw new ORMArgInvalidException(STRING,ResManager.loadKDString("构造搜索器DataEntityWalker失败,构造参数:实体类型dt不能为空！","DataEntityWalkerEventArgs_1",BOS_DATAENTITY));
		if (callback == null)
			throw new ORMArgInvalidException(STRING,ResManager.loadKDString("构造搜索器DataEntityWalker失败,构造参数:回调函数callback不能为空！","DataEntityWalkerEventArgs_2",BOS_DATAENTITY));
		List<Object> list = new ArrayList<>();
		// Copying into a list gives the recursion indexed access, and gives toArray a List
		// whatever collection type the caller passed.
		list.addAll(dataEntities);
		PropertyStockNode propertyStack = new PropertyStockNode(dt);
		DataEntityWalkerEventArgs.DataEntityWalker(list, dt, callback, propertyStack, onlyDbProperty);
	}
	
	private static void DataEntityWalker(List<Object> dataEntities,
			IDataEntityType dt, DataEntityWalkerListner callback,
			PropertyStockNode propertyStack, boolean onlyDbProperty)
	{
		
		// An empty group ends the branch without a callback, so types with no instances below this
		// point are never reported.
		if (dataEntities.size() == 0) return;
		// With onlyDbProperty set, a type marked as db-ignored is skipped together with its whole
		// subtree.
		if (onlyDbProperty && dt.isDbIgnore()) return;

		PropertyStockNode nextPropStcok = null;
		Object currObj = null;
		try
		{
			DataEntityWalkerEventArgs eventArgs = new DataEntityWalkerEventArgs(dataEntities);
			eventArgs.setCount(dataEntities.size());
			eventArgs.setDataEntities(dataEntities);
			eventArgs.setDataEntityType(dt);
			eventArgs.setPropertyStock(propertyStack);
			DataEntityWalkerEventArgs args = eventArgs;

			// The callback runs before any child group, so a listener sees parents before their
			// nested objects.
			callback.callback(args);

			//======================
			//递归处理复杂属性
			//======================
			for (IComplexProperty cpx : dt.getProperties().getComplexProperties(onlyDbProperty))
			{
				// Complex values are grouped so that entities whose property resolves to the same
				// type are walked together in one recursive call.
				Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>> mapTemps = cpx.getDataEntityWalkerItems(dataEntities);
				
				for (Map.Entry<Tuple<IComplexProperty, IDataEntityType>, List<Object>> tempEntry : mapTemps.entrySet())
				{
					nextPropStcok = propertyStack.CreateNextNode(tempEntry.getKey().item1, tempEntry.getKey().item2);
					DataEntityWalkerEventArgs.DataEntityWalker(tempEntry.getValue(), tempEntry.getKey().item2, callback, nextPropStcok, onlyDbProperty);
				}


			}

			//======================
			//递归处理集合属性
			//======================
			for (ICollectionProperty colp : dt.getProperties().getCollectionProperties(onlyDbProperty))
			{
				nextPropStcok = propertyStack.CreateNextNode(colp);
				List<Object> temp = new ArrayList<>();
				// Items of all parents are merged, so two orders with 3 and 2 rows give one
				// callback of 5 rows for the row type.
				for (Object item : dataEntities)
				{
					// Lets an error while reading a collection name the parent being read; once
					// set, it stays set for the rest of this call.
					currObj = item;
					temp.addAll((Collection) colp.getValue(item));
				}
				DataEntityWalkerEventArgs.DataEntityWalker(temp, colp.getItemType(), callback, nextPropStcok, onlyDbProperty);
			}

		}
		catch (Throwable exp)
		{
			// The error is rethrown after logging, so every level of the recursion it passes
			// through writes its own log entry.
			String errInfo = buildErrInfo(dataEntities, dt, propertyStack, nextPropStcok, currObj);
			LOG.error(errInfo, exp);
			throw exp;
		}
		finally
		{
			nextPropStcok = null;
			currObj = null;
		}
	}


	private static String buildErrInfo(List<Object> dataEntities, IDataEntityType dt, PropertyStockNode propertyStack, PropertyStockNode nextPropStcok, Object currObj)
	{
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("DataEntityWalker Error："+" \r\n");
		// Before any child node is created, nextPropStcok is null and prints as none.
		sBuilder.append("Current property stock："+getPropertyPath(nextPropStcok)+" \r\n");
		sBuilder.append("Current datatype stock："+getPropertyPath(propertyStack)+" \r\n");
		sBuilder.append("Current datatype name："+dt.getName()+" \r\n"+"Propertys：");

		for (IDataEntityProperty subProp : dt.getProperties())
		{
			sBuilder.append(subProp.getOrdinal()+"-"+subProp.getName()+",");
		}
		sBuilder.append(" \r\n");
		sBuilder.append("DataEntity ");
		if (currObj != null)
		{
			sBuilder.append("(1 records):");
			sBuilder.append(objToString(currObj)+" \r\n");
		}
		else
		{
			sBuilder.append("(" + dataEntities.size() + " records):");
			// Without a single current entity, at most the first three entities are serialized,
			// which keeps the log bounded.
			for (int i = 0; i < dataEntities.size() && i < 3; i++)
			{
				sBuilder.append(objToString(dataEntities.get(i))+" \r\n");
			}
		}

		return sBuilder.toString();
	}

	private static String getPropertyPath(PropertyStockNode propStock)
	{
		if (propStock == null) return "none";
		// A root node prints its type name; deeper nodes append a dot and the property name, or
		// the type name when no property is set, e.g. bd_material.entries; nodes without a type
		// use the node's own path method.
		if (propStock.DataEntityType != null)
		{
			if (propStock.Previous == null)
				return propStock.DataEntityType.getName();
			else
				{
					if (propStock.Property != null)
						return getPropertyPath(propStock.Previous) + "." + propStock.Property.getName();
					else
					return getPropertyPath(propStock.Previous) + "." + propStock.DataEntityType.getName();
				}
		}
		else
		return propStock.getPropertyPath();
	}
	
	private static String objToString(Object dataEntity)
	{
		if (dataEntity == null) return "null";
		// Dynamic objects are serialized with nested objects, state and type info; all other
		// objects use toString.
		if (dataEntity instanceof DynamicObject)
		{
			DataEntitySerializerOption option = new DataEntitySerializerOption();
			option.setIncludeComplexProperty(true);
			option.setIncludeCollectionProperty(true);
			option.setIncludeDataEntityState(true);
			option.setDataEntityBinder(new DataEntityBinder());
			option.setIncludeType(true);
			return DataEntitySerializer.serializerToString((DynamicObject)dataEntity, option);
		}
		else {
			return dataEntity.toString();
		}
	}
	
	/**
	 * Binder that always serializes localized properties and uses the interface default for every
	 * other property.
	 */
	static class DataEntityBinder implements IDataEntityBinder{

		@Override
		public boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
			if (prop instanceof DynamicLocaleProperty) {
				return true;
			}
			return IDataEntityBinder.super.isSerializProperty(prop, option);
		}
		
	}

}
