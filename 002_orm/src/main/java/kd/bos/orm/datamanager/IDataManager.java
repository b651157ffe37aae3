/*
 * Contract for reading, saving and deleting data entities of one entity type: a caller sets the
 * entity type, option, paging and start row, then reads by oid, oid array, oid list or ReadWhere,
 * saves or deletes, and can resolve a property path to its table or column mapping.
 */
package kd.bos.orm.datamanager;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISaveDataSet;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;

public interface IDataManager {
	
	/**
	 * The default body ignores the value; only implementations that override it react to it.
	 */
	default void setSelectHeadOnly(boolean selectHeadOnly){}
	
	default void setCurrentUserId(Object  id){}
	
	void setOption(OperateOption option);
	
	void setStartRowIndex(int startRowIndex);
	
	void setPageSize(Integer pageSize);
	
	void setDataEntityType(IDataEntityType dataEntityType);
	
	Object read(Object oid);
	
	Object[] read(List<Object> oids);
	
	Object[] read(Object[] oids);
	
	Object[] read(ReadWhere where);
	
	List<Object> select(String selectSql);
	
	List<Object> select(List<Object> oids);
	
	ISaveDataSet getSaveDataSet(Object[] dataEntities, boolean snapData);
	
	void save(Object dataEntity);
	
	void save(Object[] dataEntities);
	
	/**
	 * The default does nothing at all, not even a plain save, so this overload persists data only
	 * when an implementation overrides it.
	 */
	default void save(Object[] dataEntities, boolean commitSnapData){}
	
	void update(Object[] dataEntities);
	
	void commitSnapData(Object[] dataEntities);
	
	boolean delete(Object oid);
	
	int delete(List<? extends Object> oids);
	
	int delete(Object[] oids);
	
	boolean tryGetTableMaping(String entityProperty, RefObject<DbMetadataTable> table, RefObject<String> errorMessage);
	
	boolean tryGetColumnMaping(String entityProperty, RefObject<DbMetadataColumn> column, RefObject<String> errorMessage);
	
	DataEntityTypeMap getDataEntityTypeMap();
	
	/**
	 * The default returns null, so callers must cope with null from implementations that do not
	 * page entry rows.
	 */
	default Object[] fetchEntryRows(DynamicObjectCollection coll, int startRowIndex, int pageSize){
		return null;
	}
	
	IDataEntityType getDataEntityType();
	
}
