// Stand-in for the platform's local memory cache: a concurrent map.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {
	private final Map<String, Object> map = new ConcurrentHashMap<>();

	public Object get(String key) {
		return map.get(key);
	}

	public void put(String key, Object value) {
		map.put(key, value);
	}

	public void remove(String key) {
		map.remove(key);
	}

	public void clear() {
		map.clear();
	}
}
