// Stand-in for the platform's PK temp table: a real PostgreSQL table (fid) created, filled and dropped outside the caller's transaction.
package kd.bos.db.pktemptable.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public abstract class AbstractPKTempTable {
	private final DBRoute dbRoute;
	private final String name;
	private boolean closed;

	protected AbstractPKTempTable(DBRoute dbRoute, String columnType) {
		this.dbRoute = dbRoute;
		this.name = "tmp_pk" + DB.genLongId("TMP_PK");
		DB.queryAlone(() -> DB.execute(dbRoute, "CREATE TABLE " + name + " (fid " + columnType + " NOT NULL)"));
	}

	public void insert(Set<?> values) {
		List<Object[]> rows = new ArrayList<>(values.size());
		for (Object v : values) {
			rows.add(new Object[] { v });
		}
		DB.queryAlone(() -> DB.executeBatch(dbRoute, "INSERT INTO " + name + " (fid) VALUES (?)", rows));
	}

	public String getName() {
		return name;
	}

	/** Each use gets a table of its own, so no version column is needed. */
	public boolean isReuseInTx() {
		return false;
	}

	public String getVersionFieldName() {
		return "fversion";
	}

	public int getVersion() {
		return 0;
	}

	public void close() {
		if (!closed) {
			closed = true;
			DB.queryAlone(() -> DB.execute(dbRoute, "DROP TABLE IF EXISTS " + name));
		}
	}
}
