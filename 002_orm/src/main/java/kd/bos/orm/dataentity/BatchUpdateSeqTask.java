package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Shifts the sequence numbers of the entry rows after a loaded page by the number of rows the page
 * gained or lost: (parent oid, last sequence of the page before the change, change).
 */
class BatchUpdateSeqTask implements IDatabaseTask {
	private final DBRoute dbRoute;
	private final DbMetadataTable table;
	private final List<ThreeTuple<Object, Object, Integer>> changes;

	BatchUpdateSeqTask(DBRoute dbRoute, DbMetadataTable table, List<ThreeTuple<Object, Object, Integer>> changes) {
		this.dbRoute = dbRoute;
		this.table = table;
		this.changes = changes;
	}

	@Override
	public int execute() {
		DbMetadataColumn seq = DataManagerImplement.getSeqColumn(table.getDataEntityTypeMap());
		// A table without a sequence column or without a parent has nothing to shift, so no
		// statement runs.
		if (seq == null || table.getParentRelation() == null) {
			return 0;
		}
		// Example: (parent 5, last seq 10, +2) adds 2 to every row of parent 5 whose seq is above
		// 10, which makes room for two more rows in the page.
		String sql = "/*ORM*/ UPDATE " + table.getName() + " SET " + seq.getName() + "=" + seq.getName() + "+? WHERE "
				+ table.getParentRelation().getChildColumn().getName() + "=? AND " + seq.getName() + ">?";
		List<Object[]> params = new ArrayList<>(changes.size());
		for (ThreeTuple<Object, Object, Integer> change : changes) {
			// The tuple is reordered to match the placeholders: change, parent oid, last sequence.
			params.add(new Object[] { change.item3, change.item1, change.item2 });
		}
		DB.executeBatch(dbRoute, sql, params);
		// Counts parameter sets, not rows changed.
		return params.size();
	}

	/** After the deletes, before the rows of the page are written. */
	@Override
	public int getLevel() {
		return 0;
	}
}
