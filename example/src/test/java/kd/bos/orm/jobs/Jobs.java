package kd.bos.orm.jobs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Helpers shared by the job tests. */
final class Jobs {
	private Jobs() {
	}

	static DynamicSimpleProperty simple(String name, Class<?> type, String column, int dbType, boolean pk) {
		DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, null);
		p.setAlias(column);
		p.setDbType(dbType);
		p.setPrimaryKey(pk);
		return p;
	}

	/** The rows of a query, values joined by '|'. */
	static String rows(DBRoute route, String sql, Object... params) {
		return DB.query(route, sql, params, rs -> {
			List<String> rows = new ArrayList<>();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? "|" : "").append(rs.getObject(i));
				}
				rows.add(row.toString());
			}
			return rows.toString();
		});
	}
}
