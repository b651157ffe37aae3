// Stand-in for the full-text service's index writer: keeps the indexed properties and writes documents to the store.
package kd.bos.fulltext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FullTextUpdater {
	private final FullTextStore store;
	private final Map<String, MatchProperty[]> properties = new ConcurrentHashMap<>();

	FullTextUpdater(FullTextStore store) {
		this.store = store;
	}

	public void addProperty(String index, MatchProperty[] matchProperties) {
		properties.put(index, matchProperties);
	}

	public MatchProperty[] getProperties(String index) {
		return properties.get(index);
	}

	public void insert(String index, BatchValue[] values) {
		store.write(index, values);
	}

	public void update(String index, BatchValue[] values) {
		store.write(index, values);
	}

	public void delete(String index, Object[] ids) {
		store.delete(index, ids);
	}
}
