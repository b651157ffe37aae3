// Stand-in for the full-text service's index writer: writes documents to the store (the store indexes every property, so the
// indexed properties a caller names are not kept).
package kd.bos.fulltext;

public class FullTextUpdater {
	private final FullTextStore store;

	FullTextUpdater(FullTextStore store) {
		this.store = store;
	}

	public void addProperty(String index, MatchProperty[] matchProperties) {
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
