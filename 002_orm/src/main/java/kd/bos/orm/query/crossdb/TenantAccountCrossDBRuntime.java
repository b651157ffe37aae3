package kd.bos.orm.query.crossdb;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;

/**
 * Cross-database table names of the current tenant and account. With cross-database queries on
 * (orm.crossdb.enable), a table that lives in another database than the route a SQL runs on is
 * named through that database, by the pattern of its database type (orm.crossdb.{dbtype}.pattern).
 */
public class TenantAccountCrossDBRuntime {

	/** by tenant and account: the route key of each table (lower case) of the parsed entities */
	private static final Map<String, Map<String, String>> runtimes = new ConcurrentHashMap<>();

	/**
	 * Drops the noted tables of every tenant and account. They come back only as entities are
	 * parsed again.
	 */
	public static void clearRuntime() {
		runtimes.clear();
	}

	public static boolean isCrossDBEnable() {
		return CrossDBConfig.isCrossDBEnable();
	}

	/**
	 * Notes the tables of the entity and its entries, and the route they live on.
	 */
	public static void parseEntityTables(IDataEntityType dt, Map<String, IDataEntityType> entityTypeCache) {
		// Nothing is noted when cross-database queries are off or the entity has no table. Unless
		// all entities are taken, the entity's name must be in the configured set; the name is
		// compared in lower case.
		if (!isCrossDBEnable() || dt == null || dt.getAlias() == null
				|| !(CrossDBConfig.isAllEntity() || CrossDBConfig.getCrossDBEntitySet().contains(dt.getName().toLowerCase()))) {
			return;
		}
		// Entries are noted under the route of the root entity, not a route of their own.
		parse(dt, dt.getDBRouteKey(), runtime());
	}

	private static void parse(IDataEntityType dt, String routeKey, Map<String, String> tables) {
		if (dt.getAlias() != null) {
			tables.put(dt.getAlias().toLowerCase(), routeKey);
			// The multi-language table lives on the same route as the main table.
			tables.put(dt.getAlias().toLowerCase() + "_l", routeKey);
		}
		for (IDataEntityProperty p : dt.getProperties()) {
			if (p instanceof ICollectionProperty && ((ICollectionProperty) p).getItemType() != null) {
				// A table met twice keeps the route key of the last put.
				parse(((ICollectionProperty) p).getItemType(), routeKey, tables);
			}
		}
	}

	/**
	 * The name of the table in SQL run on the route: the table itself, unless cross-database
	 * queries are on (for OR filters only, if so configured) and the table lives in a database the
	 * route cannot reach directly.
	 */
	public static String getCrossDBTable(String table, String routeKey, boolean crossOr) {
		// When enabled only for OR filters, a call with crossOr false keeps the plain name.
		if (!isCrossDBEnable() || (CrossDBConfig.isCrossDBEnableOnlyOrFilter() && !crossOr)) {
			return table;
		}
		String tableRouteKey = runtime().get(table.toLowerCase());
		// Tables never parsed, and tables on the same route (case ignored), keep their name.
		if (tableRouteKey == null || tableRouteKey.equalsIgnoreCase(routeKey)) {
			return table;
		}
		DBConfig from = dbConfig(routeKey);
		DBConfig to = dbConfig(tableRouteKey);
		// Routes that can share one database need no qualified name.
		if (from.canSharing(to)) {
			return table;
		}
		String url = to.getUrl();
		int q = url.indexOf('?');
		String database = url.substring(url.lastIndexOf('/') + 1, q == -1 ? url.length() : q);
		return CrossDBConfig.getCorssDBPattern(to.getDBType()).genCrossDBTable(to.getUser(), database, table);
	}

	/**
	 * Whether all the routes reach one database.
	 */
	public static boolean useSameDB(Set<String> routeKeys) {
		// An empty or single-route set gives true.
		DBConfig first = null;
		for (String routeKey : routeKeys) {
			DBConfig c = dbConfig(routeKey);
			if (first == null) {
				first = c;
			} else if (!first.canSharing(c)) {
				return false;
			}
		}
		return true;
	}

	private static DBConfig dbConfig(String routeKey) {
		RequestContext rc = RequestContext.get();
		// Only the first config of the route is used.
		return DataSourceFactory.getDBConfigs(rc.getTenantId(), routeKey, rc.getAccountId(), new String[0]).iterator().next();
	}

	private static Map<String, String> runtime() {
		RequestContext rc = RequestContext.get();
		// Keyed by tenant and account, e.g. tenant "t1" and account "100" give "t1#100".
		// computeIfAbsent yields one shared map per key, even under concurrent calls.
		return runtimes.computeIfAbsent(rc.getTenantId() + '#' + rc.getAccountId(), k -> new ConcurrentHashMap<>());
	}
}
