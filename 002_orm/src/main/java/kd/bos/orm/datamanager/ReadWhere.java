/*
 * Read condition for the data manager: either a set of oids, or a where SQL string with optional
 * parameters, or both when a caller sets the SQL after giving the oids.
 */
package kd.bos.orm.datamanager;

import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.exception.ORMArgInvalidException;

public final class ReadWhere {
	public ReadWhere(Object[] ids)
	{
		setReadOids(ids);
	}

	public ReadWhere(String where)
	{
		setWhereSql(where);
	}
	
	public ReadWhere(String where, List<SqlParameter> sqlParams)
	{
		setWhereSql(where);
		setSqlParams(sqlParams);
	}

	/**
	 * True only for exactly one non-null oid, e.g. {5} but not {null} or {5, 6}; the string
	 * constructors never set it, so it stays false for them.
	 */
	private boolean _isSingleValue;
	public boolean getIsSingleValue()
	{
		return _isSingleValue;
	}

    private Object[] _readOids;
    public Object[] getReadOids() {
        return _readOids;
    }

    public void setReadOids(Object[] value) {
        // Null is rejected, while an empty array is accepted and leaves the flag false.
        if (value == null) {
        	throw new ORMArgInvalidException("??????", BosRes.get("bos-ormengine", "ReadWhere_0", "ORM驱动读取数据时设置读取条件失败，OID不能为空！"));
        }
    	_readOids = value;
    	_isSingleValue = (getReadOids() != null) && (getReadOids().length == 1 && getReadOids()[0] != null);
    }


	private String _whereSql;
	public String getWhereSql()
	{
		return _whereSql;
	}

	public void setWhereSql(String value)
	{
		_whereSql = value;
	}


	private List<SqlParameter> privateSqlParams;
	public List<SqlParameter> getSqlParams()
	{
		return privateSqlParams;
	}

	private void setSqlParams(List<SqlParameter> value)
	{
		privateSqlParams = value;
	}

}
