package kd.bos.orm.query.fulltext;

import kd.bos.util.ConfigurationUtil;

/**
 * Whether quick searches go to the search server: the setting quicksearch.enable, off by default.
 */
public final class ESAdapterContext {

	private ESAdapterContext() {
	}

	public static boolean isEsQuery() {
		// Looked up on every call; nothing is cached here.
		return ConfigurationUtil.getBoolean("quicksearch.enable", false);
	}
}
