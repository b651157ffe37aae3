// Stand-in for the platform's distributed cache: regions of string maps in this process's memory.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
	private final Map<String, Map<String, String>> regions = new ConcurrentHashMap<>();

	private Map<String, String> region(String type) {
		return regions.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
	}

	public Object get(String type, String key) {
		return region(type).get(key);
	}

	public List<String> get(String type, String[] keys) {
		List<String> values = new ArrayList<>(keys.length);
		for (String key : keys) {
			values.add(region(type).get(key));
		}
		return values;
	}

	public Map<String, String> getAll(String type) {
		return new HashMap<>(region(type));
	}

	public void put(String type, String key, String value) {
		region(type).put(key, value);
	}

	public void put(String type, Map<String, String> values) {
		region(type).putAll(values);
	}

	/**
	 * This stub ignores timeoutSeconds, so entries stay until they are removed, unlike the
	 * platform's distributed cache, which drops them once the timeout passes.
	 */
	public void put(String type, Map<String, String> values, int timeoutSeconds) {
		put(type, values);
	}

	public void remove(String type, String key) {
		region(type).remove(key);
	}

	public void remove(String type, String[] keys) {
		for (String key : keys) {
			remove(type, key);
		}
	}

	public void remove(String type) {
		regions.remove(type);
	}

	public void remove(String[] types) {
		for (String type : types) {
			remove(type);
		}
	}

	public void removeType(String type) {
		remove(type);
	}
}
