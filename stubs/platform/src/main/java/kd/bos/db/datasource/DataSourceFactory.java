// Stand-in for the platform's data-source factory: every table of a route lives in the route's one database.
package kd.bos.db.datasource;

import java.util.Collections;
import java.util.Set;

public class DataSourceFactory {
	public static Set<DBConfig> getDBConfigs(String tenantId, String routeKey, String accountId, String[] tables) {
		return Collections.singleton(DBConfig.of(routeKey));
	}
}
