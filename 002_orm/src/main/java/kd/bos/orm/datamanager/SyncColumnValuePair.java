/*
 * Binds a column to a property of a data entity instead of storing a value. Each getValue and
 * setValue goes through the property, so reads reflect the entity's current state and writes
 * change the entity. A clone shares the same property and entity.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

public final class SyncColumnValuePair implements IColumnValuePair,Cloneable {
	private IDataEntityProperty _sp;
	private Object _dataEntity;
	private DbMetadataColumn _column;
	
	public SyncColumnValuePair() {
	}
	
	public SyncColumnValuePair(DbMetadataColumn column, IDataEntityProperty sp, Object dataEntity) {
		// These asserts are checked only when the JVM runs with assertions enabled.
		assert sp != null;
		assert dataEntity != null;
		
		_column = column;
		_sp = sp;
		_dataEntity = dataEntity;		
	}
	
	public DbMetadataColumn getColumn() {
		return _column;
	}
	
	/**
	 * The cast throws ClassCastException if the bound entity is not a DynamicObject.
	 */
	public DynamicObject getDataEntity(){
		return (DynamicObject)this._dataEntity;
	}	

	public Object getValue() {
		return _sp.getValue(_dataEntity);
	}

	public void setValue(Object value) {
		_sp.setValue(_dataEntity, value);
	}

	public SyncColumnValuePair clone() {
		SyncColumnValuePair copy = new SyncColumnValuePair();
		copy._sp = _sp;
		copy._dataEntity = _dataEntity;
		copy._column = _column;
		
		return copy;
	}
}
