// Stand-in for the business data layer's reader: objects by id through the ORM's entity cache, the database only for what it lacks.
package kd.bos.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.impl.DataManager;

public class BusinessDataReader {

	/**
	 * The objects of the given ids by their primary key values; ids known not to exist are skipped. Objects read from the database get
	 * their references (through the cache) and are cached. The flag is the reference loader's onlyDbProperty.
	 */
	public static Map<Object, DynamicObject> loadFromCache(Object[] keys, DynamicObjectType type, boolean flag) {
		DataEntityCacheManager cache = new DataEntityCacheManager(type);
		Map<Object, DynamicObject> result = new HashMap<>();
		Set<String> cached = new HashSet<>();
		cache.get(keys).forEach((pk, obj) -> {
			result.put(pk, (DynamicObject) obj);
			cached.add(pk.toString());
		});
		List<Object> missing = new ArrayList<>();
		for (Object key : keys) {
			if (!cached.contains(key.toString()) && !cache.isNotExistPK(key)) {
				missing.add(key);
			}
		}
		if (!missing.isEmpty()) {
			Object[] read = new DataManager(type).read(missing.toArray());
			new CachedLoadReferenceObjectManager(type, flag).Load(read);
			if (read.length > 0) {
				cache.put(read);
			}
			cache.putNotExistPKs(missing.toArray(), read);
			for (Object obj : read) {
				result.put(((DynamicObject) obj).getPkValue(), (DynamicObject) obj);
			}
		}
		return result;
	}
}
