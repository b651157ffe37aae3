// Stand-in for the full-text service's custom-sync query: off unless the setting fulltext.custsync.entities (comma list) names the entity.
package kd.bos.fulltext;

import java.util.Arrays;

import kd.bos.util.ConfigurationUtil;

public class FullTextCustSyncQuery implements FullTextQuery {
	private final FullTextStore store;

	FullTextCustSyncQuery(FullTextStore store) {
		this.store = store;
	}

	public boolean isConfigFullText(String entityName) {
		return Arrays.asList(ConfigurationUtil.getString("fulltext.custsync.entities", "").split(",")).contains(entityName);
	}

	@Override
	public String[] query(String entityName, FTFilter filter) {
		return store.query(entityName, filter);
	}
}
