// Stand-in for the platform's base-data sync service: an entity's data is synced into another route only if the setting
// bdsync.entities (comma list) names it; off by default.
package kd.bos.bdsync;

import java.util.Arrays;

import kd.bos.db.DBRoute;
import kd.bos.util.ConfigurationUtil;

public class BDSync {
	public boolean isAvailable(String entityName, DBRoute dbRoute) {
		return Arrays.asList(ConfigurationUtil.getString("bdsync.entities", "").split(",")).contains(entityName);
	}
}
