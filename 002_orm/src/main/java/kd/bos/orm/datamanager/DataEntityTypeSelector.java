/*
 * One step of a path walk over DataEntityTypeMap metadata. tryGetItemCore resolves a single name
 * by searching simple, then collection, then complex property maps. A simple property yields a
 * PropertySelector. A collection or complex property yields a new DataEntityTypeSelector over the
 * item or complex type, so a dotted path resolves one name per step. getMaping exposes the type's
 * database table.
 */
package kd.bos.orm.datamanager;

import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.database.CollectionPropertyMap;
import kd.bos.dataentity.metadata.database.ComplexPropertyMap;
import kd.bos.dataentity.metadata.database.DataEntityMetadataMapBase;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.SimplePropertyMap;

//按照实体类型进行结构定位的方式
public final class DataEntityTypeSelector extends PathSelector
{
	private DataEntityTypeMap privateDataEntityType;
	public DataEntityTypeMap getDataEntityType() {
		return privateDataEntityType;
	}
	private void setDataEntityType(DataEntityTypeMap value) {
		privateDataEntityType = value;
	}
	
	public DataEntityTypeSelector(DataEntityTypeMap dt)
	{
		setDataEntityType(dt);
	}
	/**
	 * A type node can always be descended into, so it is never the last node.
	 */
	@Override
	public boolean getIsLastNode()
	{
		return false;
	}
	//用于欺骗ORM框架可以获得一个表的名字
	@Override
	public Object getMaping()
	{
		return getDataEntityType().getDbTable();
	}
	
	/**
	 * Matching is exact and case-sensitive, and the first kind that matches wins, so a simple
	 * property hides a collection or complex one of the same name. On no match the out value is
	 * set to null.
	 */
	@Override
	protected boolean tryGetItemCore(String itemName, RefObject<PathSelector> subPathSelector) {
		boolean found;
		
		SimplePropertyMap sp = null;
    	RefObject<SimplePropertyMap> spRef = new RefObject<>(sp);
		found = tryGetProperty(getDataEntityType().getSimpleProperties(), itemName, spRef);
    	sp = spRef.argvalue;
		if (found) {
			subPathSelector.argvalue = new PropertySelector(sp);
			return true;
		}
		
		CollectionPropertyMap colp = null;
    	RefObject<CollectionPropertyMap> colpRef = new RefObject<>(colp);
		found = tryGetProperty(getDataEntityType().getCollectionProperties(), itemName, colpRef);
    	colp = colpRef.argvalue;
		if (found) {
			subPathSelector.argvalue = new DataEntityTypeSelector(colp.getCollectionItemPropertyTypeMap());
			return true;
		}
		
		ComplexPropertyMap cpx = null;
    	RefObject<ComplexPropertyMap> cpxRef = new RefObject<>(cpx);
		found = tryGetProperty(getDataEntityType().getComplexProperties(), itemName, cpxRef);
    	cpx = cpxRef.argvalue;
		if (found) {
			subPathSelector.argvalue = new DataEntityTypeSelector(cpx.getComplexPropertyTypeMap());
			return true;
		}
		
		subPathSelector.argvalue = null;
		return false;
	}
	
	/**
	 * Linear search returning the first item whose name equals propertyName; on no match the out
	 * value is cleared.
	 */
	private static <P extends DataEntityMetadataMapBase<K>, K extends IMetadata> boolean tryGetProperty(List<P> properties, String propertyName, RefObject<P> property) {
		for (P item : properties) {
			if (propertyName.equals(item.getName())) {
				property.argvalue = item;
				return true;
			}
		}
		property.argvalue = null;
		return false;
	}
}
