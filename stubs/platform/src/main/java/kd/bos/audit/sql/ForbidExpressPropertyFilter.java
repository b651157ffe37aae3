// Stand-in for the platform's SQL audit of filters on expressions: off unless audit.sql.forbidexpress.enable=true; then it logs the SQL.
package kd.bos.audit.sql;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

public class ForbidExpressPropertyFilter {
	private static final Log log = LogFactory.getLog(ForbidExpressPropertyFilter.class);

	public static boolean isEnable() {
		return ConfigurationUtil.getBoolean("audit.sql.forbidexpress.enable", Boolean.FALSE);
	}

	/** Records the SQL as filtering on an expression; true once recorded. */
	public static boolean audit(String sql) {
		log.warn("SQL filters on an expression: " + sql);
		return true;
	}
}
