// Stand-in for the platform's DB access layer: runs SQL over JDBC on the configured database.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.SecureExceptionUtil;

public class DB {
	private static final Pattern TOP = Pattern.compile("(?i)^(\\s*(?:/\\*ORM\\*/\\s*)?SELECT\\s+(?:DISTINCT\\s+)?)TOP\\s+(\\d+)(?:\\s*,\\s*(\\d+))?\\s+(.*)$",
			Pattern.DOTALL);
	private static final String ID_SEQUENCE = "t_kd_id_seq";

	/** A route's database: the setting db.url.&lt;routeKey&gt; if present, else db.url. */
	static Connection connect(DBRoute route) throws SQLException {
		String key = route == null ? null : route.getRouteKey();
		String url = setting("db.url", key, "jdbc:postgresql://localhost:5432/test");
		String user = setting("db.user", key, "postgres");
		String password = setting("db.password", key, "");
		return DriverManager.getConnection(url, user, password);
	}

	private static String setting(String name, String routeKey, String defaultValue) {
		String value = routeKey == null ? null : System.getProperty(name + "." + routeKey);
		if (value == null && (routeKey == null || System.getProperty("db.url." + routeKey) == null)) {
			value = System.getProperty(name);
		}
		return value == null ? defaultValue : value;
	}

	/** Generic-dialect SQL becomes PostgreSQL: SELECT TOP n[,start] turns into LIMIT/OFFSET; native SQL passes. */
	static String translate(String sql) {
		if (sql.startsWith("/*dialect*/")) {
			return sql;
		}
		Matcher m = TOP.matcher(sql);
		if (m.matches()) {
			String rest = m.group(4);
			String limit = " LIMIT " + m.group(2) + (m.group(3) == null ? "" : " OFFSET " + m.group(3));
			return m.group(1) + rest + limit;
		}
		return sql;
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

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		try (Connection con = connect(route); PreparedStatement ps = con.prepareStatement(translate(sql))) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			}
		} catch (SQLException e) {
			throw SecureExceptionUtil.wrapSQLException(e);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int update(DBRoute route, String sql, Object[] params) {
		try (Connection con = connect(route); PreparedStatement ps = con.prepareStatement(translate(sql))) {
			bind(ps, params);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw SecureExceptionUtil.wrapSQLException(e);
		}
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		try (Connection con = connect(route); PreparedStatement ps = con.prepareStatement(translate(sql))) {
			bind(ps, params);
			return ps.execute();
		} catch (SQLException e) {
			throw SecureExceptionUtil.wrapSQLException(e);
		}
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, null);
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
		execute(null, "CREATE SEQUENCE IF NOT EXISTS " + ID_SEQUENCE);
	}

	public static long genLongId(String name) {
		return genLongIds(name, 1)[0];
	}

	public static long genGlobalLongId() {
		return genLongId("");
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
