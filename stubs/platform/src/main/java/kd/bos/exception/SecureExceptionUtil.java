// Stand-in for the platform's exception helper: wraps an SQL error in a runtime exception.
package kd.bos.exception;

import java.sql.SQLException;

public class SecureExceptionUtil {
	public static RuntimeException wrapSQLException(SQLException e) {
		return new KDException(e, BosErrorCode.sQL, e.getMessage());
	}
}
