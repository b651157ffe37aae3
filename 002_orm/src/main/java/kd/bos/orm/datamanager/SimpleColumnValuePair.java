/*
 * A column paired with a value fixed at construction. setValue always throws, and clone copies the
 * column and the value reference.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.utils.StringUtils;

public final class SimpleColumnValuePair implements IColumnValuePair, Cloneable {
	private DbMetadataColumn _column;
	
	private Object _value;
	
	public SimpleColumnValuePair() {
	}

	/**
	 * The value is normalised here. An encrypted column given null takes the column default, and a
	 * String column given null or an empty string stores a single space. For example, "" is stored
	 * as " ".
	 */
	public SimpleColumnValuePair(DbMetadataColumn column, Object value) {
		_column = column;
		//加密字段为空时使用列的默认值
		if (column.getEncrypt() && value==null) {
			_value=column.getDefaultValue();
		}
		else if (_column.getClrType().equals(String.class) && value==null) {
				_value=" ";
		}
		else if(_column.getClrType().equals(String.class) && StringUtils.isEmpty(value.toString())){
			_value=" ";
		}else
			_value=value;
	}

	public DbMetadataColumn getColumn() {
		return _column;
	}

	public Object getValue() {
		return _value;
	}

	/**
	 * Read-only: every call throws, whatever the argument.
	 */
	public void setValue(Object value) {
		throw new OrmException("SimpleColumnValuePair.setValue","ReadOnlyException");
	}

	public SimpleColumnValuePair clone() {
		SimpleColumnValuePair copy = new SimpleColumnValuePair();
		copy._column = _column;
		copy._value = _value;

		return copy;
	}
	
}
