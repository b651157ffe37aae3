package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Gathers updated rows by table and dirty-column set, and turns each set into one batch UPDATE
 * per table group.
 */
class BatchUpdateTaskContainer {
	private final DBRoute dbRoute;
	/** by (table, dirty column indexes): the rows */
	private final Map<List<Object>, List<ISaveMetaRow>> rows = new LinkedHashMap<>();

	BatchUpdateTaskContainer(DBRoute dbRoute) {
		this.dbRoute = dbRoute;
	}

	void update(ISaveDataTable table, ISaveMetaRow saveRow) {
		BitSet dirty = new BitSet();
		for (IColumnValuePair pair : saveRow.getDirtyValues()) {
			dirty.set(pair.getColumn().getColumnIndex());
		}
		// The primary key goes in the WHERE, not the SET. A row whose only dirty column is the key
		// gets no statement.
		dirty.clear(saveRow.getOid().getColumn().getColumnIndex());
		if (!dirty.isEmpty()) {
			// BitSet compares by the bits set, so rows of one table with the same dirty columns
			// share a key. The bitset is not touched after this.
			rows.computeIfAbsent(List.of(table.getSchema(), dirty), k -> new ArrayList<>()).add(saveRow);
		}
	}

	/** The rows of one set give the same statements, so each statement runs once with all their parameters. */
	IDatabaseTask[] createTasks() {
		List<IDatabaseTask> tasks = new ArrayList<>();
		for (Map.Entry<List<Object>, List<ISaveMetaRow>> entry : rows.entrySet()) {
			List<List<SqlTask>> rowTasks = new ArrayList<>();
			for (ISaveMetaRow saveRow : entry.getValue()) {
				rowTasks.add(new ArrayList<>(CRUDHelper.update(dbRoute, (DbMetadataTable) entry.getKey().get(0),
						saveRow.getDirtyValues().toArray(new IColumnValuePair[0]), saveRow.getOid(), null)));
			}
			// Rows with the same dirty columns give the same statements in the same order, since
			// groups without dirty columns are skipped alike. So statement i of the first row
			// stands for all rows.
			for (int i = 0; i < rowTasks.get(0).size(); i++) {
				SqlTask first = rowTasks.get(0).get(i);
				List<Object[]> params = new ArrayList<>(rowTasks.size());
				for (List<SqlTask> ts : rowTasks) {
					// Each row's parameters for statement i follow the same placeholder order.
					params.add(ts.get(i).getParameters().toArray());
				}
				tasks.add(new IDatabaseTask() {
					@Override
					public int execute() {
						DB.executeBatch(dbRoute, "/*ORM*/ " + first.getSQL(), params);
						return params.size();
					}

					@Override
					public int getLevel() {
						return first.getLevel();
					}
				});
			}
		}
		return tasks.toArray(new IDatabaseTask[0]);
	}
}
