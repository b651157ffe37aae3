// Stand-in for the platform's DB access layer: runs SQL over JDBC on the configured database.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.tx.TX;
import kd.bos.exception.SecureExceptionUtil;

public class DB {
	private static final Pattern TOP = Pattern.compile(
			"(?i)(^\\s*(?:/\\*ORM\\*/\\s*)?|\\(\\s*)(SELECT\\s+(?:DISTINCT\\s+)?)TOP\\s+(\\d+)(?:\\s*,\\s*(\\d+))?\\s+");
	private static final String ID_SEQUENCE = "t_kd_id_seq";

	interface Work<T> {
		T run(Connection con) throws Exception;
	}

	/** Runs on the thread's transaction connection to the route's database if a TX is open, else on a connection of its own. */
	static <T> T run(DBRoute route, Work<T> work) {
		DBConfig config = DBConfig.of(route == null ? null : route.getRouteKey());
		try {
			Connection tx = TX.getConnection(config);
			if (tx != null) {
				return work.run(tx);
			}
			try (Connection con = config.createConnection()) {
				return work.run(con);
			}
		} catch (SQLException e) {
			throw SecureExceptionUtil.wrapSQLException(e);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Generic-dialect SQL becomes PostgreSQL: SELECT TOP n[,start], also in a sub-query "( SELECT TOP n ...)", turns
	 * into LIMIT/OFFSET at the end of its statement; native SQL passes.
	 */
	static String translate(String sql) {
		if (sql.startsWith("/*dialect*/")) {
			return sql;
		}
		Matcher m = TOP.matcher(sql);
		if (!m.find()) {
			return sql;
		}
		int end = m.end(), depth = 0;
		while (end < sql.length() && (sql.charAt(end) != ')' || depth-- > 0)) {
			depth += sql.charAt(end++) == '(' ? 1 : 0;
		}
		String limit = " LIMIT " + m.group(3) + (m.group(4) == null ? "" : " OFFSET " + m.group(4));
		return translate(sql.substring(0, m.start()) + m.group(1) + m.group(2) + sql.substring(m.end(), end) + limit
				+ sql.substring(end));
	}

	static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			if (p instanceof SqlParameter) {
				SqlParameter sp = (SqlParameter) p;
				Object v = sp.getValue();
				if (v == null) {
					ps.setNull(i + 1, sp.getDbType() == 0 ? Types.NULL : sp.getDbType());
					continue;
				}
				p = v;
			}
			if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof java.sql.Timestamp)) {
				p = new java.sql.Timestamp(((java.util.Date) p).getTime());
			}
			ps.setObject(i + 1, p);
		}
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, (Object[]) null, handler);
	}

	public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
		return query(route, sql.getSQL(), sql.getParams(), handler);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return run(route, con -> {
			try (PreparedStatement ps = con.prepareStatement(translate(sql))) {
				bind(ps, params);
				ps.execute(); // native SQL may hold several statements: the first one's rows are the result
				try (ResultSet rs = ps.getResultSet()) {
					return handler.handle(rs);
				}
			}
		});
	}

	/** Reads the whole result into an in-memory DataSet; columns are named by their labels and typed by their Java classes. */
	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return query(route, sql, params, rs -> {
			ResultSetMetaData md = rs.getMetaData();
			Field[] fields = new Field[md.getColumnCount()];
			for (int i = 0; i < fields.length; i++) {
				Class<?> c;
				try {
					c = Class.forName(md.getColumnClassName(i + 1));
				} catch (ClassNotFoundException e) {
					c = Object.class;
				}
				fields[i] = new Field(md.getColumnLabel(i + 1), DataSetDataType.getDataType(c),
						md.isNullable(i + 1) != ResultSetMetaData.columnNoNulls);
			}
			return Algo.create(algoKey).createDataSet(readRows(rs, fields.length).iterator(), new RowMeta(fields));
		});
	}

	static List<Object[]> readRows(ResultSet rs, int columns) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		while (rs.next()) {
			Object[] row = new Object[columns];
			for (int i = 0; i < columns; i++) {
				row[i] = rs.getObject(i + 1);
			}
			rows.add(row);
		}
		return rows;
	}

	/** Runs the call outside the thread's transaction. */
	public static <T> T queryAlone(Callable<T> call) {
		try {
			return TX.alone(call);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int update(DBRoute route, String sql, Object[] params) {
		return run(route, con -> {
			try (PreparedStatement ps = con.prepareStatement(translate(sql))) {
				bind(ps, params);
				return ps.executeUpdate();
			}
		});
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		return run(route, con -> {
			try (PreparedStatement ps = con.prepareStatement(translate(sql))) {
				bind(ps, params);
				return ps.execute();
			}
		});
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		return run(route, con -> {
			try (PreparedStatement ps = con.prepareStatement(translate(sql))) {
				for (Object[] params : paramsList) {
					bind(ps, params);
					ps.addBatch();
				}
				return ps.executeBatch();
			}
		});
	}

	public static DBType getDBType(DBRoute route) {
		return DBConfig.of(route == null ? null : route.getRouteKey()).getDBType();
	}

	/** No table is sharded here. */
	public static boolean isSharded(String tableName) {
		return false;
	}

	/** Ids come from one PostgreSQL sequence on the default database, so they stay unique across runs. */
	public static long[] genLongIds(String name, int count) {
		return query(null, "SELECT nextval('" + ID_SEQUENCE + "') FROM generate_series(1, ?)", new Object[] { count }, rs -> {
			long[] ids = new long[count];
			for (int i = 0; i < count && rs.next(); i++) {
				ids[i] = rs.getLong(1);
			}
			return ids;
		});
	}

	static {
		queryAlone(() -> execute(null, "CREATE SEQUENCE IF NOT EXISTS " + ID_SEQUENCE));
	}

	public static long genLongId(String name) {
		return genLongIds(name, 1)[0];
	}

	public static long genGlobalLongId() {
		return genLongId("");
	}

	public static int[] genIntIds(String name, int count) {
		long[] ids = genLongIds(name, count);
		int[] ret = new int[count];
		for (int i = 0; i < count; i++) {
			ret[i] = (int) ids[i];
		}
		return ret;
	}

	public static String[] genStringIds(String name, int count) {
		long[] ids = genLongIds(name, count);
		String[] ret = new String[count];
		for (int i = 0; i < count; i++) {
			ret[i] = Long.toString(ids[i], 36);
		}
		return ret;
	}

	public static String genStringId(String name) {
		return genStringIds(name, 1)[0];
	}
}
