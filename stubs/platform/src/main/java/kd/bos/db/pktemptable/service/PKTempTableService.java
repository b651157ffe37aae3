// Stand-in for the platform's PK temp-table service of one route.
package kd.bos.db.pktemptable.service;

import kd.bos.db.DBRoute;

public class PKTempTableService {
	private final DBRoute dbRoute;

	PKTempTableService(DBRoute dbRoute) {
		this.dbRoute = dbRoute;
	}

	public AbstractPKTempTable createPKLong(boolean reuseInTx) {
		return new AbstractPKTempTable(dbRoute, "bigint") {
		};
	}

	public AbstractPKTempTable createPKString(boolean reuseInTx) {
		return new AbstractPKTempTable(dbRoute, "varchar(100)") {
		};
	}

	public AbstractPKTempTable createPKBigString(boolean reuseInTx) {
		return new AbstractPKTempTable(dbRoute, "varchar(4000)") {
		};
	}
}
