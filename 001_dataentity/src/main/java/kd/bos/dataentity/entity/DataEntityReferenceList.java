/*
 * Keeps an ordered list of DataEntityReference objects together with a map from primary key to
 * reference, so lookups by key do not scan the list. Every add path runs addToDictionary before
 * the list changes, and that check rejects null references and null keys; clear and remove update
 * both structures. addId gives get-or-create by key, and the not-loaded queries walk the list in
 * order to collect references whose entity has not yet been set. The entity type is fixed at
 * construction, either as an IDataEntityType object or as a bare type name.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * DataEntityReferenceList
 * 
 * 数据实体引用列表，按实体主键索引。
 * 
 * <pre>
 * 注意:
 * 1.该类对象不是线程安全的。
 * </pre>
 */
public final class DataEntityReferenceList extends ArrayList<DataEntityReference>
{
	
	private static final long serialVersionUID = -3314078787849194718L;
	private static final String STRING = "??????";
	private static final String BOS_DATAENTITY = "bos-dataentity";
	
	/**
	 * Key-to-reference index; when two references share a key, the later add replaces the earlier
	 * mapping while the list keeps both elements.
	 */
	private ConcurrentHashMap<Object, DataEntityReference> _dict;
	private String _dataEntityTypeName;
	private IDataEntityType dataEntityType;

	/**
	 * 根据数据实体类型构造 DataEntityReferenceList 的新实例
	 * @param dataEntityType 数据实体类型对象
	 */
	public DataEntityReferenceList(IDataEntityType dataEntityType)
	{
		if (dataEntityType == null)
			throw new ORMArgInvalidException(STRING,ResManager.loadKDString("构造实体引用列表DataEntityReferenceList失败，构造参数不能为空！","DataEntityReferenceList_0",BOS_DATAENTITY));
		
		this.setDataEntityType(dataEntityType);
		this._dict = new ConcurrentHashMap<Object, DataEntityReference>();
	}
	
	/**
	 * 根据数据实体类型name构造 DataEntityReferenceList 的新实例
	 * @param dataEntityTypeName 数据实体类型名称
	 */
	public DataEntityReferenceList(String dataEntityTypeName)
	{
		if (StringUtils.isEmpty(dataEntityTypeName))
			throw new ORMArgInvalidException(STRING,ResManager.loadKDString("构造实体引用列表DataEntityReferenceList失败，构造参数不能为空！","DataEntityReferenceList_0",BOS_DATAENTITY));
		
		// With only a name, dataEntityType stays null, so getDataEntityType returns null for lists
		// built this way.
		this._dataEntityTypeName = dataEntityTypeName;
		this._dict = new ConcurrentHashMap<Object, DataEntityReference>();
	}

	/**
	 * 返回 DatyEntityReferenceList 对象列表数据实体类型名称。数据实体类型名称 = dataentitytype.getName()
	 * 
	 * @return 对象列表数据实体类型名称
	 */
	public String getDataEntityTypeName()
	{
		// A stored name wins; otherwise the name comes from the type object, which is the case for
		// lists built from an IDataEntityType.
		if (this._dataEntityTypeName == null && this.getDataEntityType() != null) 
			return this.getDataEntityType().getName();
		else
			return _dataEntityTypeName;
	}
	
	/**
	 * 返回 DatyEntityReferenceList 对象列表数据实体类型。
	 * 
	 * <p>可能为空引用。</p>
	 * @return 对象列表数据实体类型
	 */
	public IDataEntityType getDataEntityType()
	{	
		return this.dataEntityType;
	}
	
	private void setDataEntityType(IDataEntityType value)
	{	
		this.dataEntityType = value;
	}
	
	@Override
	public boolean add(DataEntityReference item)
	{
		// Indexing runs first, so a null item or a null key throws before the list changes.
		this.addToDictionary(item);
		return super.add(item);
	}
	@Override
	public void add(int index, DataEntityReference item) {
		this.addToDictionary(item);
		super.add(index, item);
	}

	/**
	 * 添加数据实体引用
	 * 
	 * @param item 数据实体引用
	 * @exception ORMArgInvalidException 参数 item 或其主键为空引用。
	 */	
	private void addToDictionary(DataEntityReference item)
	{
		if (item == null)
			throw new ORMArgInvalidException(STRING,ResManager.loadKDString("添加实体失败,试图往引用列表DataEntityReferenceList中添加空实体！","DataEntityReferenceList_1",BOS_DATAENTITY));
		
		if (item.getOid() == null) {
			throw new ORMArgInvalidException(STRING,ResManager.loadKDString("添加实体失败,试图往引用列表DataEntityReferenceList中添加主键值为空的实体！","DataEntityReferenceList_2",BOS_DATAENTITY));
		}
		this._dict.put(item.getOid(), item);

	}
	
	/**
	 * 根据实体主键添加实体引用
	 * 
	 * @param oid  实体标识
	 * @return DataEntityReference 实体引用对象
	 * @exception ORMArgInvalidException 参数 oid 为空引用。
	 */
	public DataEntityReference addId(Object oid)
	{
		if (oid == null)
			throw new ORMArgInvalidException(STRING,ResManager.loadKDString("添加实体失败,试图往引用对象DataEntityReference中添加空实体！","DataEntityReferenceList_3",BOS_DATAENTITY));
		
		// Get-or-create: calling addId(5) twice returns the same reference and leaves one element,
		// because the second call finds key 5 in the map.
		DataEntityReference item = this._dict.get(oid);
		if (item == null)
		{
			item = new DataEntityReference(oid);
			this.add(item);
		}
		return item;
	}

	@Override	
	public void clear()
	{
		super.clear();
		// Both structures are emptied, so addId cannot later return a reference that is no longer
		// in the list.
		this._dict.clear();
	}
	
	/**
	 * 根据实体主键尝试获取实体引用
	 * 
	 * @param oid  实体标识
	 * @param item 实体引用对象
	 * @return bool 如果实体引用对象存在，则为true，否则为false。
	 */
	public boolean TryGet(Object oid, RefObject<DataEntityReference> item)
	{
		// Null is written into the holder on every miss, so after a false return argvalue never
		// keeps an older value.
		if (oid == null)
		{
			item.argvalue = null;
			return false;
		}
		DataEntityReference entry = this._dict.get(oid);
		if (entry == null)
		{
			item.argvalue = null;
			return false;
		}
		item.argvalue = entry;
		return true;
	}
	
	/**
	 * 确定某个元素是否在 List<DataEntityReference> 中。
	 * 
	 * @param item 要在 List<DataEntityReference> 中定位的对象。参数 item 为空或不在实体列表中，则返回false
	 * @return bool 如果在 List<DataEntityReference> 中找到 item，则为 true；否则为 false。
	 */
	public boolean contains(DataEntityReference item)
	{
		// Membership is by key, not identity: a different reference object with the same key
		// counts as contained.
		if (item == null || item.getOid() == null) return false;
		return this._dict.containsKey(item.getOid());
	}
	
	/**
	 * 实体主键数组
	 * 
	 * @return 实体列表中实体主键数组
	 */
	public Object[] GetOids()
	{
		// Keys come out in list order, one per element, so two references added under the same key
		// give that key twice.
		Object[] array = new Object[this.size()];
		int i = 0;
		for (DataEntityReference item : this)
		{
			array[i] = item.getOid();
			i++;
		}
		return array;
	}

	/**
	 * 获取列表中未加载实体的主键数组
	 * 
	 * @return 实体列表中未加载实体的主键数组
	 */
	public Object[] GetNotLoadedOids()
	{
		// The map size is only a starting capacity; the loop walks the list, so the result follows
		// insertion order.
		ArrayList<Object> list = new ArrayList<>(_dict.size());
		for (DataEntityReference item : this) {
			if(!item.getIsDataEntityLoaded()) {
				list.add(item.getOid());
			}
		}
		return list.toArray((new Object[] {}));
	}
	

	/**
	 * 获取列表中未加载实体的待加载列表
	 * 
	 * @return 实体列表
	 */
	public List<DataEntityReference> getNotLoadedTasks()
	{
		ArrayList<DataEntityReference> list = new ArrayList<>();
		for (DataEntityReference item : this) {
			if(!item.getIsDataEntityLoaded()) {
				list.add(item);
			}
		}
		return list;
	}	
	
	/**
	 * 删除指定实体
	 * 
	 * @param o List<DataEntityReference>中实体对象 
	 * @return bool 如果item实体成功删除，则为true，否则为false。
	 */
	@Override
	public boolean remove(Object o)
	{
		// The map entry is dropped by key before the list removal, which uses the list's own
		// element matching.
		DataEntityReference item = (DataEntityReference)o;
		if (item == null || item.getOid() == null) return false;
		this._dict.remove(item.getOid());
		return super.remove(o);
	}
	
	
	
}
