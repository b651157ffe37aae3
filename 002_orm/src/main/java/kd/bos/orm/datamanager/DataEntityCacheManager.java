/*
 * Stores serialized entities in two layers: a local cache per type and a distributed sessionless
 * cache shared by all instances. Entries sit in a region named by account and entity subtype,
 * keyed by the primary key as a string, and a parallel number region maps a number to a key. Each
 * put also records the subtype under a root entry named by account and table alias, which lets
 * removals find every subtype region of one table. Reads try the local layer first and fill it
 * from the distributed layer on a miss.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class DataEntityCacheManager implements IDataEntityCacheManager{


	private String rootType;
	private String regionKey;
	private IDataEntityType dt;
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy());
	private String numberRegionKey;
	private static Log logger = LogFactory.getLog(DataEntityCacheManager.class);

	/**
	 * Sets only the table name, leaving the type and region keys null; the remove methods work
	 * from the root type and skip the null number region.
	 */
	public DataEntityCacheManager(String tableName) {
		rootType = tableName.toLowerCase();
	}
	
	public DataEntityCacheManager(IDataEntityType dt) {
		if(dt == null)
			throw new IllegalArgumentException("dt");
		if(dt.getPrimaryKey() == null)
			throw new IllegalArgumentException(BosRes.get("bos-ormengine", "DataEntityCacheManager_0", "实体缺乏主键，无法缓存处理。"));
		this.dt = dt;
		// The root uses the lower-cased alias, while regions use the extend name of a dynamic type
		// or else the type name, each prefixed by the account id and a dot.
		rootType = (dt).getAlias().toLowerCase();
		regionKey = getSubType();
		numberRegionKey = regionKey + "_number";
	}
	
	public Object[] getCachePks(QFilter[] filters) {
		DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(dt);
		return localCacheManager.getCachePks(filters);
	}
	
	public void putCachePks(QFilter[] filters,Object[] pks) {
		DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(dt);
		localCacheManager.putCachePks(filters, pks);
	}
	
	private Map<Object, Object> get(String[] pks) {
		Map<Object, Object> cacheMap;
		if(pks.length > 0) {
			DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(dt);
			List<String> notFindpks = new ArrayList<>();
			cacheMap = localCacheManager.get(pks,notFindpks);
			if(notFindpks.size() > 0) {
				Map<Object,Object> redisCacheMap = new HashMap<>();
				//查询redis内容，刷新本地缓存
				List<String> strs = cache.get(regionKey, notFindpks.toArray(new String[0]));
				IDataEntityProperty pkProp = dt.getPrimaryKey();
				for (String strObj : strs) {
					if (StringUtils.isNotBlank(strObj)) {
						try {
							@SuppressWarnings("unchecked")
							Map<String,Object> mapObject = (Map<String,Object>) SerializationUtils.fromJsonString(strObj, Map.class);
							Object obj = DataEntitySerializer.convertMapToDataEntity(dt, mapObject);
							redisCacheMap.put(pkProp.getValueFast(obj), obj);
						}catch(Exception e) {
							logger.error("读取缓存失败" + dt.getName() + regionKey, e );
						}
					}
				}
				cacheMap.putAll(redisCacheMap);
				// Entries fetched from the distributed layer are written into the local cache so
				// the next read of them stays local.
				localCacheManager.put(redisCacheMap.values().toArray());
			}
		}else {
			cacheMap = new HashMap<>();
		}
		
		return cacheMap;
	}
	
	
	public void put(Object[] dataEntities) {
		// The subtype is registered under the root even for an empty array; the distributed write
		// is then skipped, but the local put still runs.
		putType();
		Map<String , String> cacheMap = new HashMap<>(dataEntities.length);
		IDataEntityProperty pkProp = dt.getPrimaryKey();
		for (Object obj : dataEntities) {
			cacheMap.put(getKey(pkProp.getValueFast(obj)), DataEntitySerializer.serializerToString(obj));
		}
		// 避免空缓存导致异常
		try {
			if (cacheMap.size() > 0) {
				cache.put(regionKey,cacheMap, getDefaultTimeout());
			}
		}catch(Exception e) {
			// A failing distributed write is rethrown with the whole key-to-JSON map in the
			// message.
			throw new RuntimeException(e.getMessage() + ":" + cacheMap, e); 
		}

		DataEntityLocalCacheManager lCacheManager = new DataEntityLocalCacheManager(dt);
		lCacheManager.put(dataEntities);
	}

	public void putNotExistPKs(Object[] oids, Object[] dataEntities) {
		DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(dt);
		localCacheManager.putNotExistPKs(oids, dataEntities);
	}

	public void putNotExistPKs(Object[] notExistPKs) {
		DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(dt);
		localCacheManager.putNotExistPKs(notExistPKs);
	}

	public boolean isNotExistPK(Object pk) {
		DataEntityLocalCacheManager localCacheManager = new DataEntityLocalCacheManager(dt);
		return localCacheManager.isNotExistPK(pk);
	}

	public void removeByPrimaryKey(Object...pks) {
		if(pks == null)
			return;
		List<String> listPk = new ArrayList<>();
		for(Object pk : pks) {
			if(pk !=null)
				listPk.add(pk.toString());
		}
		// 注意，有可能传入的id都是空值，这里需要先判断
		if (listPk.size() > 0) {
			String[] keys = (String[])listPk.toArray(new String[0]);
			// Keys are removed from every subtype region registered under the root, not only from
			// this type's region.
			Collection<String> subTypes = getTypes();
			for(String subType : subTypes) {
				cache.remove(subType, keys);
			}
		}
		// The local layer for the whole table is cleared, not just the given keys, and this also
		// runs when every key was null.
		DataEntityLocalCacheManager lCacheManager = new DataEntityLocalCacheManager(rootType);
		lCacheManager.removeByDt();
	}

	public void removeByDt() {
		Collection<String> subTypes = getTypes();
		cache.remove(subTypes.toArray(new String[0]));
	    if(StringUtils.isNotBlank(numberRegionKey)) {
    		cache.remove(numberRegionKey);
    	}
		DataEntityLocalCacheManager lCacheManager = new DataEntityLocalCacheManager(rootType);
		lCacheManager.removeByDt();
	}
	
	public void removeByFilterDt() {
		DataEntityLocalCacheManager lCacheManager = new DataEntityLocalCacheManager(rootType);
		lCacheManager.removeByFilterDt();
	}

	private void putType() {
		Map<String,String> subtype = new HashMap<>();
		subtype.put(getSubType(), "1");
		// The subtype is stored as a field under the root key with a placeholder value; getTypes
		// reads back only the field names.
		cache.put(getRootType(), subtype, getDefaultTimeout());
	}

	private Collection<String> getTypes() {
		Map<String,String> subTypes = cache.getAll(getRootType());
		return subTypes.keySet();
	}
	
	private String getRootType() {
		RequestContext context = RequestContext.get();
		return context.getAccountId() + "." + rootType.toLowerCase();
	}
	
	private String getSubType() {
		String region;
		if(this.dt instanceof DynamicObjectType) {
			region = ((DynamicObjectType) this.dt).getExtendName();
		}else {
			region = this.dt.getName();
		}
		RequestContext context = RequestContext.get();
		return context.getAccountId() + "." + region;
	}
	
	private String getKey(Object id) {
		return id.toString();
	}
	
	public Map<Object, Object> get(Object[] pkArray) {
		String[] pks = new String[pkArray.length];
		for(int i = 0; i < pkArray.length; i++) {
			// Each key is turned into a string, so every element must be non-null.
			pks[i] = pkArray[i].toString();
		}
		return get(pks);
	}

	@Override
	public IDataEntityType getDataEntityType() {
		return dt;
	}

	public Map<Object,Object> getByNumbers(String...numbers){
		Map<String,String> pkNumberMap = new HashMap<>();
		for(String num : numbers) {
			if(StringUtils.isNotBlank(num)) {
				// Blank numbers are skipped, and numbers with no stored key drop out of the
				// result.
				String pk = (String) cache.get(numberRegionKey, num);
				if(StringUtils.isNotBlank(pk))
					pkNumberMap.put(pk, num);
			}
		}
		Map<Object,Object> pkObjs = get((String[])pkNumberMap.keySet().toArray(new String[0]));
		Map<Object,Object> map = new HashMap<>(pkNumberMap.size());
		// Result keys are turned back into strings to match the key-to-number map, giving a map
		// from number to entity; if two numbers point at one key, only the later number is kept.
		for(Map.Entry<Object,Object> entry : pkObjs.entrySet()) {
			String pk = entry.getKey().toString();
			String number = pkNumberMap.get(pk);
			map.put(number, entry.getValue());
		}
		return map;
	}
	
	
	
	public void putByNumbers(String numberPropKey,	Object[] dataEntities) {
		
		Map<String, String> cacheMap = new HashMap<>(dataEntities.length);
		String[] pks = new String[dataEntities.length];
		IDataEntityProperty pkProp = dt.getPrimaryKey();
		IDataEntityProperty numberProp = (IDataEntityProperty) dt.getProperties().get(numberPropKey);
		int i = 0;
		for (Object obj : dataEntities) {
			String pk = getKey(pkProp.getValueFast(obj));
			pks[i++] = pk;
			// Each number maps to its entity's key, both as strings; the entities themselves are
			// then stored through put.
			cacheMap.put(getKey(numberProp.getValueFast(obj)), getKey(pkProp.getValueFast(obj)));
		}
		
		try {
			if (cacheMap.size() > 0) {
				cache.put(numberRegionKey, cacheMap, getDefaultTimeout());
			}
		}catch(Exception e) {
			throw new RuntimeException(e.getMessage() + ":" + cacheMap, e); 
		}
		
		put(dataEntities);
	}
	
	
	private int getDefaultTimeout(){
		String s = System.getProperty("redis.defaulttimeout.dataentity");
		if(s != null) {
			// A set property is trimmed and parsed as an int, and a non-numeric value throws
			// NumberFormatException; without the property 3600 is used.
			return Integer.parseInt(s.trim());
		}else {
			return 3600;
		}
	}
}
