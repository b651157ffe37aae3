// Stand-in for the data-sync service's query factory: synced documents are searched in the full-text store.
package kd.bos.orm.datasync.query;

import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;

public class DtsQueryFactory {
	public static FullTextQuery getFullTextQuery(String entityName) {
		return FullTextFactory.getFullTextQuery();
	}
}
