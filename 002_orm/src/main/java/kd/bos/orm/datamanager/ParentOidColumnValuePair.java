/*
 * Column/value pair for a child row's parent-oid column: reading takes the value live from the
 * parent's pair, so a parent oid assigned later is still seen, while writing stores into the child
 * entity's property.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

public final class ParentOidColumnValuePair implements IColumnValuePair, Cloneable {

	private IDataEntityProperty _sp;
	private Object _dataEntity;
	private IColumnValuePair _parentProxy;// 父对象proxy
	private DbMetadataColumn _column;

	@Override
	public DbMetadataColumn getColumn() {
		return this._column;
	}

	public ParentOidColumnValuePair(DbMetadataColumn column, IDataEntityProperty sp, Object dataEntity,
			IColumnValuePair parentProxy) {
		_column = column;
		_sp = sp;
		_dataEntity = dataEntity;
		_parentProxy = parentProxy;
	}

	public ParentOidColumnValuePair() {
	}

	public DynamicObject getDataEntity() {
		return (DynamicObject) _dataEntity;
	}

	@Override
	public Object getValue() {
		return _parentProxy.getValue();
	}

	@Override
	public void setValue(Object value) {
		// Writes are dropped when the property or the entity is missing, as with the no-argument
		// constructor.
		if (_sp != null && _dataEntity != null) {
			_sp.setValue(_dataEntity, value);
		}
	}

	@Override
	public ParentOidColumnValuePair clone() {
		ParentOidColumnValuePair varCopy = new ParentOidColumnValuePair();

		varCopy._sp = _sp;
		varCopy._dataEntity = _dataEntity;
		varCopy._parentProxy = _parentProxy;
		varCopy._column = _column;

		return varCopy;
	}
}
