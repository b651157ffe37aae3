// Stand-in for the platform's PK temp-table settings: the new service unless db.pktemptable.newversion=false.
package kd.bos.db.pktemptable.config;

import kd.bos.util.ConfigurationUtil;

public class PKTempTableConfig {
	public static boolean isNewVersion() {
		return ConfigurationUtil.getBoolean("db.pktemptable.newversion", Boolean.TRUE);
	}
}
