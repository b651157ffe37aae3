// Stand-in for the platform's transaction manager: per thread, an open TX holds one connection per database, which DB calls join.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Callable;

import kd.bos.db.datasource.DBConfig;
import kd.bos.exception.SecureExceptionUtil;

public class TX {
	private static final ThreadLocal<Deque<TXHandle>> scopes = ThreadLocal.withInitial(ArrayDeque::new);

	private static TXHandle current() {
		TXHandle h = scopes.get().peek();
		return h != null && h.isTX() ? h : null;
	}

	public static boolean inTX() {
		return current() != null;
	}

	/** Opens a new transaction on this thread; an outer one waits until this one is closed. */
	public static TXHandle requiresNew(String tag) {
		TXHandle h = new TXHandle(tag == null ? "" : tag);
		scopes.get().push(h);
		return h;
	}

	/** Runs the call outside the thread's transaction, on connections of its own. */
	public static <T> T alone(Callable<T> call) throws Exception {
		TXHandle h = new TXHandle(null);
		scopes.get().push(h);
		try {
			return call.call();
		} finally {
			h.close();
		}
	}

	static void end(TXHandle h) {
		scopes.get().remove(h);
	}

	/** The open transaction's connection to this database, or null outside a transaction. */
	public static Connection getConnection(DBConfig config) throws SQLException {
		TXHandle h = current();
		return h == null ? null : h.connection(config);
	}

	public static DelegateConnection __getConnectionSkipWriteArchiveCheck(String routeKey, boolean readOnly) {
		TXHandle h = current();
		if (h == null) {
			throw new IllegalStateException("No transaction is open on this thread.");
		}
		DBConfig config = DBConfig.of(routeKey);
		try {
			return DelegateConnection.wrap(h.connection(config),
					kd.bos.xdb.datasource.DBType.valueOf(config.getDBType().name().toLowerCase()));
		} catch (SQLException e) {
			throw SecureExceptionUtil.wrapSQLException(e);
		}
	}
}
