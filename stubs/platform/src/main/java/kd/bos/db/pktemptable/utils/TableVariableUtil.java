// Stand-in for the platform's table-variable helper: PostgreSQL and MySQL have no table variables.
package kd.bos.db.pktemptable.utils;

import kd.bos.db.DBType;

public class TableVariableUtil {
	public static boolean allowUseTableVariable(DBType dbType) {
		return false;
	}

	public static boolean isDMDbType(DBType dbType) {
		return dbType == DBType.DM;
	}
}
