/*
 * Loads entities and their references with a cache in front of the database. Read takes rows from
 * the superclass, loads their references, then stores the rows in the entity cache and records
 * requested ids that came back without a row. GetTasks takes the superclass's reference tasks and
 * fills each reference from the cache first, then loads the references of the cache-sourced
 * objects through a new manager of the same kind.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.entity.DataEntityReference;
import kd.bos.dataentity.entity.DataEntityReferenceList;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

public class CachedLoadReferenceObjectManager extends LoadReferenceObjectManager {

	
	public CachedLoadReferenceObjectManager(IDataEntityType dt,	boolean onlyDbProperty) {
		super(dt, onlyDbProperty);
	}

	@Override
	protected Object[] Read(IDataEntityType dt, Object[] oids) {
		Object[] dataEntities = super.Read(dt, oids);
		// A separate manager for the read type loads the rows' own references before the rows go
		// into the cache; it is built with onlyDbProperty false.
		CachedLoadReferenceObjectManager manager = new CachedLoadReferenceObjectManager(dt, false);
		//加载引用关系
		manager.Load(dataEntities);
		ISimpleProperty pk = dt.getPrimaryKey();
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
		if(pk != null && dataEntities.length > 0) {
			cacheManager.put(dataEntities);
		}
		// When fewer rows come back than ids were asked for, for example 3 ids and 2 rows, the ids
		// are handed over with the rows so the ones without a row are recorded and later answer
		// true to isNotExistPK.
		if(oids != null && oids.length > dataEntities.length) {
			cacheManager.putNotExistPKs(oids, dataEntities);
		}
		return dataEntities;
	}
	
	@Override
	protected Collection<DataEntityReferenceList> GetTasks(Object[] dataEntities) {
		Collection<DataEntityReferenceList> tasks = super.GetTasks(dataEntities);
		for(DataEntityReferenceList task :tasks) {
			doTaskFromCache(new DataEntityCacheManager(task.getDataEntityType()), task);
		}
		return tasks;
	}
	
	private void doTaskFromCache(IDataEntityCacheManager cacheManager,List<DataEntityReference> task) {
		List<DynamicObject> fromCacheObjects = new ArrayList<>(task.size());
		// Distinct ids go to the cache in one call; repeated ids in the task still each take their
		// entity from the returned map.
		Set<Object> pkids = new HashSet<>(task.size());
		for(DataEntityReference item :task) {
			pkids.add(item.getOid());
		}
		Map<Object,Object> cacheMap = cacheManager.get(pkids.toArray());
		for(DataEntityReference item :task) {
			DynamicObject dataEntity = (DynamicObject) cacheMap.get(item.getOid());
			if(dataEntity != null) {
				// Shared cache types hand out the cached instance itself; other types get a
				// copy (collections included) so callers cannot change the cached object.
				boolean bShare = cacheManager.getDataEntityType().getCacheType() == DataEntityCacheType.Share;
				//共享类型直接引用缓存对象，否则拷贝数据值
				if(bShare) {
					item.setDataEntity(dataEntity);
				}else {
					DynamicObject newobj = (DynamicObject) OrmUtils.clone(dataEntity, false, false);
					item.setDataEntity(newobj);
					fromCacheObjects.add(newobj);
				}
				fromCacheObjects.add(dataEntity);
			}else {
				//缓存空值对象
				if(cacheManager.isNotExistPK(item.getOid())) {
					item.setDataEntity(null);
				}
			}
		}
		CachedLoadReferenceObjectManager manager = new CachedLoadReferenceObjectManager(cacheManager.getDataEntityType(), super.getOnlyDbProperty());
		
		Object[] cacheObjects = fromCacheObjects.toArray();
		//使用系统属性标记，当等于true时表示需要启用强对像校验
	    if(Boolean.getBoolean("QueryOrmError") && cacheObjects.length > 0 && cacheObjects[0] instanceof DynamicObject) {
	    	DynamicObject o =  (DynamicObject) cacheObjects[0]; 
	    	if(o.getDataEntityType() != cacheManager.getDataEntityType()) {
	    		String error = BosRes.get("bos-ormengine", "CachedLoadReferenceObjectManager_0", "缓存中对象属性为：{0}", o.getDataEntityType().getName()+ o.getDataEntityType().getExtendName() + getPropertiesString(o.getDataEntityType()));
	    				error += BosRes.get("bos-ormengine", "CachedLoadReferenceObjectManager_1", "缓存管理的对象属性：{0}", cacheManager.getDataEntityType().getName() + cacheManager.getDataEntityType().getExtendName() + getPropertiesString(cacheManager.getDataEntityType()));
	    		throw new RuntimeException(error);
	    	}
	    }
		//加载缓存对象引用实体
	    manager.Load(cacheObjects);
	    
	}
	
	/**
	 * Joins the property names, each followed by a comma, for example "id,name,".
	 */
	private String getPropertiesString(IDataEntityType type) {
		StringBuilder sb = new StringBuilder();
		for(IDataEntityProperty p : type.getProperties()) {
			sb.append(p.getName()).append(',');
		}
		return sb.toString();
	}
	
	
}
