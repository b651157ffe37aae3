// Stand-in for the platform's SQL audit of range filters on primary keys: off unless audit.sql.forbidpkrange.enable=true; then it logs the SQL.
package kd.bos.audit.sql;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

public class ForbidPKRangeFilter {
	private static final Log log = LogFactory.getLog(ForbidPKRangeFilter.class);

	public static boolean isEnable() {
		return ConfigurationUtil.getBoolean("audit.sql.forbidpkrange.enable", Boolean.FALSE);
	}

	/** Records the SQL as filtering a primary key by range; true once recorded. */
	public static boolean audit(String sql) {
		log.warn("SQL filters a primary key by range: " + sql);
		return true;
	}
}
