// Stand-in for the platform's privacy data centre: off unless db.privacy.enable=true; then its data lives in PostgreSQL tables
// t_privacy_field (ftablename, ffieldname: the encrypted columns) and t_privacy_data (ftablename, ffieldname, fid, flocaleid, fvalue, fhash).
package kd.bos.db.privacy;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.ConfigurationUtil;

public class PrivacyDataCenterManager {
	static final DBRoute ROUTE = DBRoute.base;
	private static PrivacyQueryService service;

	public static boolean isEnable() {
		return ConfigurationUtil.getBoolean("db.privacy.enable", Boolean.FALSE);
	}

	public static synchronized PrivacyQueryService getQueryService() {
		if (service == null) {
			DB.queryAlone(() -> DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS t_privacy_field (ftablename varchar(100), ffieldname varchar(100))")
					| DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS t_privacy_data (ftablename varchar(100), ffieldname varchar(100),"
							+ " fid varchar(100), flocaleid varchar(20), fvalue text, fhash varchar(64))"));
			service = new PrivacyQueryService();
		}
		return service;
	}
}
