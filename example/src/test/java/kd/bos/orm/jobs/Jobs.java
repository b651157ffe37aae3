package kd.bos.orm.jobs;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.datasource.DBConfig;

/** Helpers shared by the job tests: the lock on their tables, the properties of their entity types, rows as text. */
final class Jobs {
	/**
	 * Runs from other checkouts share the databases: one JVM at a time uses the job tables, holding this lock till it
	 * exits. Both keys (7311 for JobTables' tables, 7314 for TwoRoutes') are taken, always in this order.
	 */
	private static Connection lock;

	private Jobs() {
	}

	/**
	 * The lock is taken once per JVM. The connection is never closed, so both locks last until the
	 * JVM exits. Taking the keys in the same order everywhere keeps two runs from each holding one
	 * key while waiting for the other.
	 */
	static synchronized void lock() {
		if (lock == null) {
			try {
				lock = DBConfig.of(null).createConnection();
				lock.createStatement().execute("SELECT pg_advisory_lock(7311)");
				lock.createStatement().execute("SELECT pg_advisory_lock(7314)");
			} catch (SQLException e) {
				// Without the lock the tests must not run, so a failure stops the class from
				// initializing.
				throw new IllegalStateException(e);
			}
		}
	}

	/** The rows of the data set, which it closes, each row's values joined by "|". */
	static String rows(DataSet ds) {
		List<String> rows = new ArrayList<>();
		// The data set is closed even if reading a row throws.
		try (DataSet d = ds) {
			for (Row r : d) {
				StringBuilder row = new StringBuilder();
				// Row values count from 0, unlike JDBC columns.
				for (int i = 0; i < r.size(); i++) {
					row.append(i > 0 ? "|" : "").append(r.get(i));
				}
				rows.add(row.toString());
			}
		}
		return rows.toString();
	}

	static DynamicSimpleProperty simple(String name, Class<?> type, String column, int dbType, boolean pk) {
		DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, null);
		p.setAlias(column);
		p.setDbType(dbType);
		p.setPrimaryKey(pk);
		return p;
	}

	/** The type of a table on the route, with its primary key id in the column fid. */
	static <T extends DynamicObjectType> T type(T dt, String table, String routeKey) {
		dt.setAlias(table);
		dt.setDBRouteKey(routeKey);
		dt.registerSimpleProperty(simple("id", long.class, "fid", Types.BIGINT, true));
		return dt;
	}

	/** Registers on the owner a reference to the type, its id held by the property &lt;name&gt;_id in the column. */
	static void ref(DynamicObjectType owner, String name, DynamicObjectType to, String column) {
		owner.registerSimpleProperty(simple(name + "_id", long.class, column, Types.BIGINT, false));
		// The reference is named name and reads its target's id from the property name_id
		// registered above.
		DynamicComplexProperty ref = new DynamicComplexProperty(name, name + "_id", to, false);
		ref.setAlias(column);
		owner.registerComplexProperty(ref);
	}
}
