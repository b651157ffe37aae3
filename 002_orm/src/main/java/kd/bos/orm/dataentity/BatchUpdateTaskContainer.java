package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;

/**
 * Gathers updated rows by table and dirty-column set, and turns each set into one batch UPDATE
 * per table group.
 */
class BatchUpdateTaskContainer {
	private final DBRoute dbRoute;
	private final Map<Tuple<DbMetadataTable, BitSet>, List<ISaveMetaRow>> rows = new LinkedHashMap<>();

	BatchUpdateTaskContainer(DBRoute dbRoute) {
		this.dbRoute = dbRoute;
	}

	void update(ISaveDataTable table, ISaveMetaRow saveRow) {
		BitSet dirty = new BitSet();
		for (IColumnValuePair pair : saveRow.getDirtyValues()) {
			dirty.set(pair.getColumn().getColumnIndex());
		}
		dirty.clear(saveRow.getOid().getColumn().getColumnIndex());
		if (!dirty.isEmpty()) {
			rows.computeIfAbsent(new Key(table.getSchema(), dirty), k -> new ArrayList<>()).add(saveRow);
		}
	}

	IDatabaseTask[] createTasks() {
		List<IDatabaseTask> tasks = new ArrayList<>();
		for (Map.Entry<Tuple<DbMetadataTable, BitSet>, List<ISaveMetaRow>> entry : rows.entrySet()) {
			DbMetadataTable table = entry.getKey().item1;
			BitSet dirty = entry.getKey().item2;
			TableColumnConverterContainer converter = CRUDHelper.getTableConverter(table);
			DbMetadataColumn pk = table.getPrimaryKey();
			int tableLevel = CRUDHelper.getTableLevel(table);
			for (Tuple<String, DbMetadataColumn[]> group : table.getColumnsByTableGroup()) {
				List<DbMetadataColumn> columns = new ArrayList<>();
				StringBuilder sql = new StringBuilder();
				for (DbMetadataColumn column : group.item2) {
					if (dirty.get(column.getColumnIndex()) && column != pk) {
						columns.add(column);
						sql.append(sql.length() == 0 ? "" : ",").append(column.getName()).append('=').append(column.getPlaceholder());
					}
				}
				if (columns.isEmpty()) {
					continue;
				}
				sql.insert(0, "/*ORM*/ UPDATE " + CRUDHelper.getTableNameWithGroup(table.getName(), group.item1) + " SET ");
				sql.append(" WHERE ").append(pk.getName()).append('=').append(pk.getPlaceholder());
				List<Object[]> params = new ArrayList<>(entry.getValue().size());
				for (ISaveMetaRow saveRow : entry.getValue()) {
					Object[] row = new Object[table.getColumns().size()];
					for (IColumnValuePair pair : saveRow.getDirtyValues()) {
						row[pair.getColumn().getColumnIndex()] = converter.getColumnDbValue(pair);
					}
					row[pk.getColumnIndex()] = converter.getColumnDbValue(saveRow.getOid());
					List<SqlParameter> ps = new ArrayList<>(columns.size() + 1);
					for (DbMetadataColumn column : columns) {
						column.addSqlParameter(ps, row);
					}
					pk.addSqlParameter(ps, row);
					params.add(ps.toArray());
				}
				int level = tableLevel * 2 - (StringUtils.isBlank(group.item1) ? 1 : 0);
				String text = sql.toString();
				tasks.add(new IDatabaseTask() {
					@Override
					public int execute() {
						DB.executeBatch(dbRoute, text, params);
						return params.size();
					}

					@Override
					public int getLevel() {
						return level;
					}
				});
			}
		}
		return tasks.toArray(new IDatabaseTask[0]);
	}

	private static final class Key extends Tuple<DbMetadataTable, BitSet> {
		Key(DbMetadataTable table, BitSet dirty) {
			super(table, dirty);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Key && ((Key) o).item1 == item1 && ((Key) o).item2.equals(item2);
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(item1) * 31 + item2.hashCode();
		}
	}
}
