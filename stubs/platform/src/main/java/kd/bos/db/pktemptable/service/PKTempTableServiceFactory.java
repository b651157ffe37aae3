// Stand-in for the platform's factory of PK temp-table services.
package kd.bos.db.pktemptable.service;

import kd.bos.db.DBRoute;

public class PKTempTableServiceFactory {
	public static PKTempTableService getService(DBRoute dbRoute) {
		return new PKTempTableService(dbRoute);
	}
}
