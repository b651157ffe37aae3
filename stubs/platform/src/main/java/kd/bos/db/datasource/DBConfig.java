// Stand-in for the platform's data-source configuration: the JDBC database (url, user, password) a route uses.
package kd.bos.db.datasource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Objects;

import kd.bos.db.DBType;

public class DBConfig {
	private final String url;
	private final String user;
	private final String password;

	public DBConfig(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	/** A route's database: the setting db.url.&lt;routeKey&gt; (with db.user/db.password.&lt;routeKey&gt;) if present, else db.url. */
	public static DBConfig of(String routeKey) {
		boolean own = routeKey != null && System.getProperty("db.url." + routeKey) != null;
		String suffix = own ? "." + routeKey : "";
		return new DBConfig(System.getProperty("db.url" + suffix, "jdbc:postgresql://localhost:5432/test"),
				System.getProperty("db.user" + suffix, "postgres"), System.getProperty("db.password" + suffix, ""));
	}

	public Connection createConnection() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	public DBType getDBType() {
		String u = url.toLowerCase(Locale.ENGLISH);
		return u.startsWith("jdbc:mysql") || u.startsWith("jdbc:mariadb") ? DBType.MySQL
				: u.startsWith("jdbc:oracle") ? DBType.Oracle
				: u.startsWith("jdbc:sqlserver") ? DBType.SQLServer
				: u.startsWith("jdbc:dm") ? DBType.DM : DBType.PostgreSQL;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	/** Two configs can share a connection (and so join in one SQL) when they name one database. */
	public boolean canSharing(DBConfig other) {
		return equals(other);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DBConfig && url.equals(((DBConfig) o).url) && Objects.equals(user, ((DBConfig) o).user);
	}

	@Override
	public int hashCode() {
		return Objects.hash(url, user);
	}

	@Override
	public String toString() {
		return user + "@" + url;
	}
}
