// Stand-in for the full-text service's factory: all parts share one PostgreSQL-backed store.
package kd.bos.fulltext;

public class FullTextFactory {
	private static final FullTextStore store = new FullTextStore();
	private static final FullTextUpdater updater = new FullTextUpdater(store);
	private static final FullTextCustSyncQuery custSyncQuery = new FullTextCustSyncQuery(store);

	public static FullTextUpdater getFullTextUpdater() {
		return updater;
	}

	public static FullTextCustSyncQuery getFullTextCustSyncQuery() {
		return custSyncQuery;
	}

	public static FullTextQuery getFullTextQuery() {
		return store;
	}
}
