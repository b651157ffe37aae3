// Stand-in for the full-text search engine: documents as rows of the PostgreSQL table t_fulltext_value
// (findex, fid, fproperty, flang, fvalue), matched with LIKE.
package kd.bos.fulltext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FullTextStore implements FullTextQuery {
	private static final DBRoute ROUTE = DBRoute.base;
	private static boolean created;

	static synchronized void ensureTable() {
		if (!created) {
			DB.queryAlone(() -> DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS t_fulltext_value (findex varchar(100), fid varchar(100),"
					+ " fproperty varchar(100), flang varchar(20), fvalue text)"));
			created = true;
		}
	}

	void write(String index, BatchValue[] values) {
		ensureTable();
		List<Object[]> deletes = new ArrayList<>();
		List<Object[]> inserts = new ArrayList<>();
		for (BatchValue bv : values) {
			for (PropertyValue pv : bv.getValues()) {
				String lang = pv.getLang() == null ? "" : pv.getLang().toString();
				deletes.add(new Object[] { index, String.valueOf(bv.getId()), pv.getName(), lang });
				inserts.add(new Object[] { index, String.valueOf(bv.getId()), pv.getName(), lang, pv.getValue() });
			}
		}
		if (!inserts.isEmpty()) {
			DB.executeBatch(ROUTE, "DELETE FROM t_fulltext_value WHERE findex = ? AND fid = ? AND fproperty = ? AND flang = ?", deletes);
			DB.executeBatch(ROUTE, "INSERT INTO t_fulltext_value (findex, fid, fproperty, flang, fvalue) VALUES (?, ?, ?, ?, ?)", inserts);
		}
	}

	void delete(String index, Object[] ids) {
		ensureTable();
		List<Object[]> rows = new ArrayList<>();
		for (Object id : ids) {
			rows.add(new Object[] { index, String.valueOf(id) });
		}
		DB.executeBatch(ROUTE, "DELETE FROM t_fulltext_value WHERE findex = ? AND fid = ?", rows);
	}

	/** Documents are looked up in the index named like the entity. */
	@Override
	public String[] query(String entityName, FTFilter filter) {
		ensureTable();
		List<Object> params = new ArrayList<>();
		params.add(entityName);
		StringBuilder sql = new StringBuilder("SELECT DISTINCT fid FROM t_fulltext_value WHERE lower(findex) = lower(?) AND (");
		List<FTFilter> all = new ArrayList<>();
		all.add(filter);
		all.addAll(filter.getOrs());
		for (int i = 0; i < all.size(); i++) {
			FTFilter f = all.get(i);
			FTValue v = f.getValue();
			sql.append(i == 0 ? "" : " OR ").append("(lower(fproperty) = lower(?)");
			params.add(f.getProperty());
			if (v.getLang() != null) {
				sql.append(" AND flang = ?");
				params.add(v.getLang().toString());
			}
			sql.append(" AND (");
			for (int j = 0; j < v.getValues().length; j++) {
				sql.append(j == 0 ? "" : v.isOr() ? " OR " : " AND ").append("fvalue LIKE ?");
				params.add("%" + v.getValues()[j] + "%");
			}
			sql.append(v.getValues().length == 0 ? "1=1))" : "))");
		}
		sql.append(')');
		return DB.query(ROUTE, sql.toString(), params.toArray(), rs -> {
			List<String> ids = new ArrayList<>();
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
			return ids.toArray(new String[0]);
		});
	}
}
