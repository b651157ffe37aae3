// Stand-in for the platform's older PK temp-table API, over the same real tables as the new service.
package kd.bos.db.temptable.pk;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.service.AbstractPKTempTable;

public class PKTempTable extends AbstractPKTempTable {
	private PKTempTable(DBRoute dbRoute, String columnType) {
		super(dbRoute, columnType);
	}

	public static PKTempTable createPKLong(DBRoute dbRoute) {
		return new PKTempTable(dbRoute, "bigint");
	}

	public static PKTempTable createPKString(DBRoute dbRoute) {
		return new PKTempTable(dbRoute, "varchar(100)");
	}

	public static PKTempTable createPKBigString(DBRoute dbRoute) {
		return new PKTempTable(dbRoute, "varchar(4000)");
	}

	public String getTable() {
		return getName();
	}

	public void release() {
		close();
	}
}
