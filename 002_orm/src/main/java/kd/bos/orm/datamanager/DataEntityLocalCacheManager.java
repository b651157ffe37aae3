/*
 * Keeps three per-account local memory caches for one entity type or table: loaded entities keyed
 * by primary-key string, primary-key arrays keyed by a filter string, and primary keys recorded as
 * not existing. All three live in one LocalMemoryCache for the current request's account under
 * region "bd", stored under the lower-cased name, that name plus ".filter", and that name plus
 * ".notexistpks". The entity map is nested one level further by sub-type. Lookups through get fill
 * a caller-supplied list with the keys they could not find. Bulk puts are capped by getMaxKeySize.
 * removeByDt drops all three maps, and removeByFilterDt drops only the filter and not-exist maps.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

class DataEntityLocalCacheManager{
	
	/**
	 * Shared by every instance built for the same account, so instances with the same lower-cased
	 * name read and write the same maps.
	 */
	private LocalMemoryCache rootCache;
	/**
	 * Map from primary-key string to entity for this type's sub-type. Only the IDataEntityType
	 * constructor sets it, so get and put need that constructor.
	 */
	private Map<Object,Object> subDataEntityCache;
	private IDataEntityType dt;
	private String rootType;
	private String rootFilterType;
	private String rootNotExistPKs;

	/**
	 * Builds the three root keys from the name, for example "Unit" becomes "unit", "unit.filter"
	 * and "unit.notexistpks".
	 */
	public DataEntityLocalCacheManager(String tableName) {
		this.rootType = tableName.toLowerCase();
		this.rootFilterType = this.rootType + ".filter";
		this.rootNotExistPKs = this.rootType + ".notexistpks";
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(3600);//子实体缓存对象超时时间60分钟  
		info.setMaxMemSize(300);
		// The account id selects the cache, so entries are never shared across accounts.
		rootCache = (LocalMemoryCache)CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(),"bd",info);  
	}
	
	public Object[] getCachePks(QFilter[] filter) {
		String key = getFilterKey(filter);
		return this.getFilterCache().get(key);
	}

	public void putCachePks(QFilter[] filter, Object[] pks) {
		String key = getFilterKey(filter);
		this.getFilterCache().put(key, pks);
	}

	/**
	 * Joins the toString of each non-null filter with commas, for example filters A and B give
	 * "A,B". A null or empty array gives "null".
	 */
	private String getFilterKey(QFilter[] filters) {
		if (filters == null || filters.length == 0)
			return "null";
		StringBuilder sb = new StringBuilder(20);
		for (int i = 0; i < filters.length; i++) {
			if (filters[i] != null)
				sb.append(filters[i]).append(',');
		}
		if (sb.length() > 1)
			sb.deleteCharAt(sb.length() - 1);// remove last ','
		return sb.toString();
	}

	
	/**
	 * Created lazily and stored in the root cache, so after a timeout or removeByFilterDt it comes
	 * back empty on the next access.
	 */
	private Map<String, Object[]> getFilterCache() {
		Map<String, Object[]> filterCache = (Map<String, Object[]>) rootCache.get(this.rootFilterType);
		if (filterCache == null) {
			filterCache = new ConcurrentHashMap<String, Object[]>();
			rootCache.put(this.rootFilterType, filterCache);
		}
		return filterCache;
	}
	
	private Map<String,Map<Object,Object>> getDataEntityCache() {
		Map<String,Map<Object,Object>> dataEntityCache = (Map<String,Map<Object,Object>>)rootCache.get(this.rootType);
		if(dataEntityCache == null) {
			dataEntityCache = new ConcurrentHashMap<String,Map<Object,Object>>();
			rootCache.put(this.rootType, dataEntityCache);
		}
		return dataEntityCache;
	}
	
	/**
	 * Rejects types without a primary key, because entities are cached under their key value.
	 */
	public DataEntityLocalCacheManager(IDataEntityType dt) {
		this(dt.getAlias().toLowerCase());
		if (dt.getPrimaryKey() == null) {
			throw new IllegalArgumentException(BosRes.get("bos-ormengine", "DataEntityLocalCacheManager_0", "实体缺乏主键，无法缓存处理。",new Object[] {null}));
		}
		this.dt = dt;
		subDataEntityCache = getCache(this.getSubType());
	}
	
	private Map<Object,Object> getCache(String subType){
		Map<String,Map<Object,Object>> dataEntityCache = this.getDataEntityCache();
		Map<Object,Object> retcache = dataEntityCache.get(subType);
		if(retcache == null) {
			retcache = new ConcurrentHashMap<Object,Object>();
			dataEntityCache.put(subType, retcache);
		}
		return retcache;
	}
	
	/**
	 * Looks each key up as a string, but keys the result by the entity's own primary-key value.
	 * Misses are appended to notFindpks in input order, and an empty array gives an empty map.
	 */
	private Map<Object, Object> get(String[] pks,List<String> notFindpks) {
		Map<Object,Object> cacheMap = new HashMap<Object, Object>();
		if (pks.length > 0) {
			IDataEntityProperty pkProp = dt.getPrimaryKey();
			for (String pk : pks) {
				Object obj = subDataEntityCache.get(pk);
				if(obj != null){
					cacheMap.put(pkProp.getValueFast(obj), obj);
				}else{
					notFindpks.add(pk);
				}
			}
		}
		return cacheMap;
	}
	
	public void put(Object[] dataEntities) {
		IDataEntityProperty pkProp = dt.getPrimaryKey();
		// The whole batch is skipped when it is too large; nothing is partially stored.
		if(dataEntities.length > this.getMaxKeySize()){//超过设定不缓存
			return;
		}
		for (Object obj : dataEntities) {
			//TODO 此处是否需要用PK的深拷贝
			subDataEntityCache.put(getKey(pkProp.getValueFast(obj)), obj);
		}
	}
	
	/**
	 * The map's keys are stored as given, so they must be primary-key strings for get to find
	 * them.
	 */
	public void put(Map<Object,Object> dataEntities) {
		if(dataEntities.size() > this.getMaxKeySize()){//超过设定不缓存
			return;
		}
		subDataEntityCache.putAll(dataEntities);
	}
	
	/**
	 * Records each non-null key's string with the current time in milliseconds.
	 */
	public void putNotExistPKs(Object[] notExistPKs){
		Map<String, Long> map = new HashMap<>();
		Date currTime = new Date();
		for(Object pk:notExistPKs){
			if(pk == null){
				continue;
			}
			map.put(pk.toString(), currTime.getTime());
		}
		
		if(! map.isEmpty()){
			final Map<String, Long> notExistPKsCache = getNotExistPKsCache();
			//不存在的数量和已存在的数量之和不超过缓存的最大数量，才缓存
			if(map.size() + notExistPKsCache.size() < this.getMaxKeySize()){
				notExistPKsCache.putAll(map);
			}
		}
	}
	
	public void removeByDt() {
		this.rootCache.remove(rootType);
		this.removeByFilterDt();
	}
	
	public void removeByFilterDt() {
		this.rootCache.remove(rootFilterType);
		this.rootCache.remove(rootNotExistPKs);
	}
	
	/**
	 * DynamicObjectType instances are separated by extend name, and other types by name.
	 */
	private String getSubType(){
		String subType;
		if(dt instanceof DynamicObjectType) {
			subType = ((DynamicObjectType)dt).getExtendName();
		}else {
			subType = dt.getName();
		}
		return subType;
	}
	
	private String getKey(Object id) {
		return id.toString();
	}
	
	/**
	 * Converts every key to a string, so a null element throws NullPointerException.
	 */
	public Map<Object, Object> get(Object[] pkArray,List<String> notFindpks) {
		String[] pks = new String[pkArray.length];
		for (int i = 0; i < pkArray.length; i++)
			pks[i] = pkArray[i].toString();
		return get(pks, notFindpks);
	}
	
	public IDataEntityType getDataEntityType() {
		return dt;
	}
	
	/**
	 * Read on every call; a non-numeric property value throws NumberFormatException.
	 */
	private int getMaxKeySize() {
		String s = System.getProperty("orm.dataentity.localcache.maxkeysize");
		if(s != null) {
			return Integer.parseInt(s.trim());
		}else {
			return 300000;
		}
	}

	/**
	 * 
	 * @param oids 要查询的oid
	 * @param dataEntities 已经通过缓存取出内容的实体
	 */
	public void putNotExistPKs(Object[] oids, Object[] dataEntities) {
		if(oids == null || oids.length == 0){
			return;
		}
		//查询出来的数据比用来查询的id的数量多，不可能出现
		if(dataEntities != null && oids.length <= dataEntities.length){
			return;
		}
		if(dataEntities == null || dataEntities.length == 0 ){
			this.putNotExistPKs(oids);
		}
		//收集已取出实体的主键
		Set<String> existPKs = new HashSet<>(16);
		IDataEntityProperty pkProp = dt.getPrimaryKey();
		if(dataEntities != null){
			for (Object dataEntity : dataEntities) {
				existPKs.add((String) getKey(pkProp.getValueFast(dataEntity)));
			}
		}
		
		// Collects the ids whose string is not among the found keys, skipping nulls, for example
		// ids 1, 2, 3 with found keys 1 and 3 give "2".
		List<String> notExistPKs = new ArrayList<>();
		for (Object oid : oids) {
			if(oid != null){
				String pkValue = oid.toString();
				if(! existPKs.contains(pkValue)){
					notExistPKs.add(pkValue);
				}				
			}
		}
		if(! notExistPKs.isEmpty()){
			this.putNotExistPKs(notExistPKs.toArray(new String[]{}));
		}
		
	}
	
	/**
	 * 判断对应主键的数据是否存在，如果此主键没有缓存，返回false
	 */
	public boolean isNotExistPK(Object pk) {
		// Returns true only for a key recorded by putNotExistPKs; the stored timestamp is not
		// checked here.
		if(pk == null){
			return false;
		}
		Map<String, Long> notExistPKsCache = getNotExistPKsCache();
		return notExistPKsCache.containsKey(pk.toString());
	}
	
	private Map<String, Long> getNotExistPKsCache(){
		
		@SuppressWarnings("unchecked")
		Map<String, Long> notExistPKsCache = (Map<String, Long>)rootCache.get(this.rootNotExistPKs);
		if(notExistPKsCache == null){
			notExistPKsCache = new ConcurrentHashMap<String, Long>();
			rootCache.put(this.rootNotExistPKs, notExistPKsCache);
		}
		return notExistPKsCache;
		
	}
}
