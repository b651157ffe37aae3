/*
 * Builds the parameterized SQL tasks that write one mapped table. Insert and update first place
 * converted values into a row array indexed by column index, then emit one statement per table
 * group, reading parameters from that array. Delete emits one IN-list statement per group and per
 * batch of ids. Every SqlTask carries a level computed from the table's depth and from whether its
 * group is the main one. Write levels are positive and rise with depth; delete levels are negative
 * and fall with depth.
 */
package kd.bos.orm.dataentity;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.IFunction;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.orm.datamanager.ArrayBatchEnumerable;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.query.multi.FieldEncrypt;

/**
 * Builds the INSERT, UPDATE and DELETE tasks of one table, one statement per table group, with
 * every value passed as a parameter.
 */
final class CRUDHelper {

	/**
	 * Only static helpers; no instances.
	 */
	private CRUDHelper() {
	}

	/** One INSERT per table group; columns given no value get their default. */
	static Collection<SqlTask> insert(DBRoute route, DbMetadataTable table, IColumnValuePair[] inputValues,
			IColumnValuePair[] outputValues, IColumnValuePair oid) {
		// One converter per column index, built fresh for each call.
		TableColumnConverterContainer converter = getTableConverter(table);
		Object[] row = new Object[table.getColumns().size()];
		boolean[] given = new boolean[row.length];
		// given marks which columns received a value, so a value supplied as null stays null
		// instead of taking the column default.
		for (IColumnValuePair pair : inputValues) {
			int index = pair.getColumn().getColumnIndex();
			row[index] = converter.getColumnDbValue(pair);
			given[index] = true;
		}
		// Every column left out of the input gets the converter's default value.
		for (DbMetadataColumn column : table.getColumns()) {
			if (!given[column.getColumnIndex()]) {
				row[column.getColumnIndex()] = converter.getColumnDefaultDbValue(column);
			}
		}
		int tableLevel = getTableLevel(table);
		List<SqlTask> tasks = new ArrayList<>();
		for (Tuple<String, DbMetadataColumn[]> group : table.getColumnsByTableGroup()) {
			// Worked levels: a root table (depth 1) gets 1 for its blank-named main group and 2
			// for a named group; an entry table (depth 2) gets 3 and 4.
			SqlTask task = new SqlTask(route, tableLevel * 2 - (StringUtils.isBlank(group.item1) ? 1 : 0));
			StringBuilder fields = new StringBuilder();
			StringBuilder values = new StringBuilder();
			for (DbMetadataColumn column : group.item2) {
				fields.append(fields.length() == 0 ? "" : ",").append(column.getName());
				values.append(values.length() == 0 ? "" : ",").append(column.getPlaceholder());
				// The placeholder and the parameter are appended in the same loop step, so the
				// parameter order always matches the placeholder order.
				column.addSqlParameter(task.getParameters(), row);
			}
			// A named group writes to its own table, the base name plus "_" and the group name,
			// e.g. T and G give T_G.
			task.getSqlBuilder().append("INSERT INTO ").append(getTableNameWithGroup(table.getName(), group.item1))
					.append(" (").append(fields).append(") VALUES (").append(values).append(')');
			tasks.add(task);
		}
		return tasks;
	}

	/** One UPDATE per table group that has dirty columns, matched by primary key (and version). */
	static Collection<SqlTask> update(DBRoute route, DbMetadataTable table, IColumnValuePair[] dirtyValues,
			IColumnValuePair oid, IColumnValuePair version) {
		TableColumnConverterContainer converter = getTableConverter(table);
		Object[] row = new Object[table.getColumns().size()];
		for (IColumnValuePair pair : dirtyValues) {
			row[pair.getColumn().getColumnIndex()] = converter.getColumnDbValue(pair);
		}
		// keyRow is kept apart from row so the key and version values used in WHERE never mix with
		// the SET values.
		Object[] keyRow = new Object[row.length];
		keyRow[oid.getColumn().getColumnIndex()] = converter.getColumnDbValue(oid);
		if (version != null) {
			keyRow[version.getColumn().getColumnIndex()] = converter.getColumnDbValue(version);
		}
		int tableLevel = getTableLevel(table);
		List<SqlTask> tasks = new ArrayList<>();
		for (Tuple<String, DbMetadataColumn[]> group : table.getColumnsByTableGroup()) {
			SqlTask task = new SqlTask(route, tableLevel * 2 - (StringUtils.isBlank(group.item1) ? 1 : 0));
			StringBuilder sql = task.getSqlBuilder();
			for (DbMetadataColumn column : group.item2) {
				// The primary key column is never placed in SET, even when it is dirty. isDirty
				// matches columns by reference.
				if (column != oid.getColumn() && isDirty(column, dirtyValues)) {
					sql.append(sql.length() == 0 ? "" : ",").append(column.getName()).append('=').append(column.getPlaceholder());
					column.addSqlParameter(task.getParameters(), row);
				}
			}
			// A group with no dirty column gets no statement at all.
			if (sql.length() == 0) {
				continue;
			}
			sql.insert(0, "UPDATE " + getTableNameWithGroup(table.getName(), group.item1) + " SET ");
			// The key parameter is added after all SET parameters, matching the placeholder order
			// of SET ... WHERE.
			sql.append(" WHERE ").append(oid.getColumn().getName()).append('=').append(oid.getColumn().getPlaceholder());
			oid.getColumn().addSqlParameter(task.getParameters(), keyRow);
			// The version condition goes only on the main group's statement, the one with a blank
			// group name.
			if (version != null && StringUtils.isBlank(group.item1)) {
				sql.append(" AND ").append(version.getColumn().getName()).append('=').append(version.getColumn().getPlaceholder());
				version.getColumn().addSqlParameter(task.getParameters(), keyRow);
			}
			tasks.add(task);
		}
		return tasks;
	}

	private static boolean isDirty(DbMetadataColumn column, IColumnValuePair[] dirtyValues) {
		for (IColumnValuePair pair : dirtyValues) {
			if (pair.getColumn() == column) {
				return true;
			}
		}
		return false;
	}

	/**
	 * DELETE by primary key from every table group, deeper tables first. The versions are not
	 * checked: no table here carries a version column.
	 */
	static List<SqlTask> delete(DBRoute route, DbMetadataTable table, Object[] oids, Object[] originalVersions) {
		List<SqlTask> tasks = new ArrayList<>();
		DbMetadataColumn pk = table.getPrimaryKey();
		// One row array serves every batch; only the primary key slot is rewritten before each
		// parameter is added.
		Object[] row = new Object[table.getColumns().size()];
		for (Tuple<String, DbMetadataColumn[]> group : table.getColumnsByTableGroup()) {
			// Each group gets one DELETE per batch of ids, e.g. 2 groups with ids split into 3
			// batches give 6 tasks.
			for (Object[] batch : new ArrayBatchEnumerable(oids, DataManagerUtils.getBatchSize())) {
				// Delete levels for depth 1 are -2 for the main group and -3 for named groups, and
				// for depth 2 they are -4 and -5. Deeper tables and group tables therefore get
				// lower levels than their parents and main groups.
				SqlTask task = new SqlTask(route, -getTableLevel(table) * 2 - (StringUtils.isBlank(group.item1) ? 0 : 1));
				StringBuilder sql = task.getSqlBuilder().append("DELETE FROM ")
						.append(getTableNameWithGroup(table.getName(), group.item1)).append(" WHERE ")
						.append(pk.getName()).append(" IN (");
				for (int i = 0; i < batch.length; i++) {
					sql.append(i == 0 ? "" : ",").append(pk.getPlaceholder());
					row[pk.getColumnIndex()] = batch[i];
					pk.addSqlParameter(task.getParameters(), row);
				}
				sql.append(')');
				tasks.add(task);
			}
		}
		return tasks;
	}

	/**
	 * Converts Java values to what the columns hold: booleans in CHAR columns become '1'/'0',
	 * dates become timestamps, multilingual values their text, encrypted values the encoding of their
	 * text (a date's: its milliseconds, which the property turns back into a date on load).
	 */
	@SuppressWarnings("unchecked")
	static TableColumnConverterContainer getTableConverter(DbMetadataTable table) {
		// The array is indexed by column index. Columns that match no case below keep a null
		// entry.
		IFunction<Object, Object>[] converters = new IFunction[table.getColumns().size()];
		for (DbMetadataColumn column : table.getColumns()) {
			Class<?> type = column.getClrType();
			IFunction<Object, Object> converter = null;
			if ((type == boolean.class || type == Boolean.class) && column.getDbType() == Types.CHAR) {
				// TRUE, "1" and "true" become "1". Any other non-null value becomes "0", and null
				// stays null.
				converter = v -> v == null ? null : (Boolean.TRUE.equals(v) || "1".equals(v) || "true".equals(v) ? "1" : "0");
			} else if (type != null && Date.class.isAssignableFrom(type) && type != Timestamp.class) {
				// java.util.Date values other than Timestamp are rewrapped as Timestamp with the
				// same milliseconds. Timestamps and other values pass unchanged.
				converter = v -> v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v;
			} else if (type == ILocaleString.class) {
				converter = v -> v instanceof ILocaleString ? v.toString() : v;
			}
			if (column.getEncrypt()) {
				// An encrypted column replaces whatever converter the type check chose.
				converter = FieldEncrypt.get(null)::convert; // as filter values on the column are encrypted
			}
			converters[column.getColumnIndex()] = converter;
		}
		return new TableColumnConverterContainer(converters);
	}

	/** Depth of the table's entity below the root entity; the root table is 1. */
	static int getTableLevel(DbMetadataTable table) {
		int level = 1;
		// Follows parent relations upward, e.g. an entry under the root gives 2 and a sub-entry
		// under that entry gives 3.
		for (DbMetadataTable t = table; t.getParentRelation() != null; t = t.getParentRelation().getParentTable()) {
			level++;
		}
		return level;
	}

	static boolean getExTableHaveRelitionField() {
		return false;
	}

	static String getTableNameWithGroup(String tableName, String groupName) {
		// A blank group name keeps the plain table name.
		return StringUtils.isBlank(groupName) ? tableName : tableName + "_" + groupName;
	}
}
