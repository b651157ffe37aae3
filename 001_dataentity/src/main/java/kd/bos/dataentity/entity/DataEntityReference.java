package kd.bos.dataentity.entity;

/**
 * DataEntityReferenceItem
 * 
 * <pre>
 * 注意：
 *   1.该类对象不是线程安全的。
 * </pre>
 */
public class DataEntityReference
{
	/**
	 * Key used by DataEntityReferenceList to index this reference; the list refuses null keys.
	 */
	private Object _oid;
	private Object _dataEntity;
	private boolean _isDataEntityLoaded;
	
	/**
	 * 构造 DataEntityReference 的新实例
	 * 
	 * @param oid
	 *            DataEntityReference主键
	 */
	public DataEntityReference(Object oid)
	{
		_oid = oid;
	}

	/**
	 * 实体主键。
	 * 
	 * @return 返回实体主键,可能为空引用。
	 */
	public Object getOid()
	{
		return _oid;
	}
	public void setOid(Object value)
	{
		_oid = value;
	}
	/**
	 * 获取或设置引用的实体。
	 */
	public Object getDataEntity()
	{
		return _dataEntity;
	}
	public void setDataEntity(Object value)
	{
		_dataEntity = value;
		// Any set call, even with null, marks the reference as loaded, so a loaded reference can
		// still hold a null entity.
		_isDataEntityLoaded = true;
	}
	/**
	 * 获取实体是否已经加载。
	 * 
	 * @return 如果实体辨标识的目标实体已经加载，则为 true；否则为 false。
	 */
	public final boolean getIsDataEntityLoaded()
	{
		return _isDataEntityLoaded;
	}
}
