/*
 * Thread-safe in-memory map from a key to a computed value, backed by a Guava cache that has no
 * expiry but is held to about 65536 entries by size eviction.
 */
package kd.bos.orm.datamanager;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ConcurrentMap;

import kd.bos.dataentity.IFunction;

/**
 * <p>
 * 基于Guava Cache的内存对象缓存,不设过期机制
 * </p>
 */
public final class ObjectCache<K, V> {

	private ConcurrentMap<K, V> cache;

	public static <K, V> ObjectCache<K, V> create() {
		return new ObjectCache<K, V>();
	}

	private ObjectCache() {
		Cache<K,V> cc = CacheBuilder.newBuilder()
				.concurrencyLevel(Math.max(Runtime.getRuntime().availableProcessors() - 1, 1)).initialCapacity(16)
				.maximumSize(65536).build();
		cache = (ConcurrentMap<K, V>) cc.asMap();
	}

	public int size() {
		return cache.size();
	}

	public V remove(K key) {
		return cache.remove(key);
	}

	public void clear() {
		cache.clear();
	}

	public V getOrAdd(K key, IFunction<K, V> valueFactory) {
		// The factory runs only for an absent key; if it returns null, nothing is stored and null
		// is returned.
		return cache.computeIfAbsent(key, k -> valueFactory.apply(k));
	}
}
