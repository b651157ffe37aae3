package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * Finds whether a child query can be joined into its parent in one SQL.
 */
public final class PrepareJoinDB {

	private PrepareJoinDB() {
	}

	/**
	 * The parent's databases that can share a connection with one of the child's; empty when the
	 * two must be queried apart. The list may be added to.
	 */
	public static List<DBConfig> getParentSharings(SingleQuery parentQuery, SingleQuery subQuery) {
		List<DBConfig> parentSharing = new ArrayList<>();
		// The tenant and account of the current request pick the configs for both queries.
		RequestContext rc = RequestContext.get();
		Set<DBConfig> parentConfigs = getDBConfigs(rc, parentQuery);
		Set<DBConfig> subConfigs = getDBConfigs(rc, subQuery);
		for (DBConfig parentConf : parentConfigs) {
			for (DBConfig conf : subConfigs) {
				// One sharable child config is enough. The break lists each parent config at most
				// once.
				if (parentConf.canSharing(conf)) {
					parentSharing.add(parentConf);
					break;
				}
			}
		}
		return parentSharing;
	}

	private static Set<DBConfig> getDBConfigs(RequestContext rc, SingleQuery q) {
		Set<String> tables = q.getTables(true, true, true, true);
		return DataSourceFactory.getDBConfigs(rc.getTenantId(), q.getDBRoute().getRouteKey(), rc.getAccountId(),
				tables.toArray(new String[tables.size()]));
	}
}
