// Stand-in for the platform's PK temp-table helper: tells a failure of a read-only database (SQLState 25006).
package kd.bos.db.temptable.pk;

import java.sql.SQLException;

public class PKTempTableUtil {
	public static boolean isReadOnlyException(RuntimeException e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof SQLException && "25006".equals(((SQLException) t).getSQLState())) {
				return true;
			}
		}
		return false;
	}
}
