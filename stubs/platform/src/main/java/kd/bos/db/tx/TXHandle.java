// Stand-in for the platform's transaction handle: holds one connection per database; close commits unless marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.datasource.DBConfig;
import kd.bos.exception.SecureExceptionUtil;

public class TXHandle implements AutoCloseable {
	private final String tag;
	private final Map<DBConfig, Connection> connections = new LinkedHashMap<>();
	private boolean rollback;

	TXHandle(String tag) {
		this.tag = tag;
	}

	/** A scope outside any transaction (DB.queryAlone) has no tag. */
	boolean isTX() {
		return tag != null;
	}

	Connection connection(DBConfig config) throws SQLException {
		Connection con = connections.get(config);
		if (con == null) {
			con = config.createConnection();
			con.setAutoCommit(false);
			connections.put(config, con);
		}
		return con;
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		TX.end(this);
		SQLException failure = null;
		for (Connection con : connections.values()) {
			try {
				if (rollback) {
					con.rollback();
				} else {
					con.commit();
				}
			} catch (SQLException e) {
				failure = e;
			} finally {
				try {
					con.close();
				} catch (SQLException e) {
					failure = failure == null ? e : failure;
				}
			}
		}
		connections.clear();
		if (failure != null) {
			throw SecureExceptionUtil.wrapSQLException(failure);
		}
	}
}
