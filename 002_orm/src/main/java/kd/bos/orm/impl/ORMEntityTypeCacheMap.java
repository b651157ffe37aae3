package kd.bos.orm.impl;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The entity types one ORMImpl sees, keyed by lower-case entity name: the types cached for its
 * thread, which every ORMImpl of that thread shares, overlaid by the types set on this instance
 * only (putInstanceCache). New entries go to the thread's map.
 */
public class ORMEntityTypeCacheMap extends AbstractMap<String, IDataEntityType> {
	private final Map<String, IDataEntityType> threadMap;
	private final Map<String, IDataEntityType> instanceMap = new HashMap<>();
	private final long createNanoTime;
	private final String threadName;

	public ORMEntityTypeCacheMap(Map<String, IDataEntityType> threadMap, long createNanoTime, String threadName) {
		this.threadMap = threadMap;
		this.createNanoTime = createNanoTime;
		this.threadName = threadName;
	}

	public void putInstanceCache(String name, IDataEntityType dt) {
		// Only this method lower-cases the name. get and put use the key as given, so callers must
		// pass names already in lower case.
		instanceMap.put(name.toLowerCase(), dt);
	}

	@Override
	public IDataEntityType get(Object key) {
		// An instance type hides the thread's type of the same name.
		IDataEntityType dt = instanceMap.get(key);
		return dt != null ? dt : threadMap.get(key);
	}

	@Override
	public IDataEntityType put(String key, IDataEntityType value) {
		// The type goes into the thread's map, which every ORMImpl of the thread sees. An instance
		// entry under the same key still wins in get.
		return threadMap.put(key, value);
	}

	@Override
	public void clear() {
		// This empties the thread's map too, which every ORMImpl of the thread shares.
		instanceMap.clear();
		threadMap.clear();
	}

	/** A snapshot of both maps, the instance's own types winning. */
	@Override
	public Set<Entry<String, IDataEntityType>> entrySet() {
		// Size, containsKey and the other AbstractMap methods built on entrySet copy both maps on
		// every call. Changes made through the returned set reach neither map.
		Map<String, IDataEntityType> all = new HashMap<>(threadMap);
		all.putAll(instanceMap);
		return all.entrySet();
	}

	public String toDumpString() {
		// Integer division truncates the age: 2,500,000,000 ns shows as 2500ms.
		return "ORMEntityTypeCache{thread=" + threadName + ", age="
				+ (System.nanoTime() - createNanoTime) / 1000000 + "ms, shared=" + threadMap.keySet() + ", instance="
				+ instanceMap.keySet() + "}";
	}
}
