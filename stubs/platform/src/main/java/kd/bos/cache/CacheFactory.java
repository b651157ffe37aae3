// Stand-in for the platform's cache factory: one in-memory cache per region and type.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
	private static final CacheFactory common = new CacheFactory();
	private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();
	private final Map<String, DistributeSessionlessCache> distributeCaches = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return common;
	}

	public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
		return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache());
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return distributeCaches.computeIfAbsent(String.valueOf(region), k -> new DistributeSessionlessCache());
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		return getDistributeSessionlessCache(region);
	}
}
