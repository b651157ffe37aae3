package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;

/**
 * A mapped table: its columns, primary key, parent link and table groups. A column with a table
 * group is stored in the extension table {@code <name>_<group>}, which also carries the primary key.
 */
public class DbMetadataTable {

	private final String name;
	private final boolean locale;
	private final DataEntityTypeMap dataEntityTypeMap;
	private final List<DbMetadataColumn> columns = new ArrayList<>();
	private DbMetadataColumn primaryKey;
	private DbMetadataRelation parentRelation;
	private List<Tuple<String, DbMetadataColumn[]>> columnsByTableGroup;
	private final Map<String, ISimpleProperty> fullIndexProperties = new HashMap<>();
	private String fullIndexName;
	private String billNo;

	public DbMetadataTable(String name, boolean locale, DataEntityTypeMap dataEntityTypeMap) {
		this.name = name;
		this.locale = locale;
		this.dataEntityTypeMap = dataEntityTypeMap;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return true for the locale table ({@code <table>_L}) that holds the multilingual values
	 */
	public boolean isLocale() {
		return locale;
	}

	public DataEntityTypeMap getDataEntityTypeMap() {
		return dataEntityTypeMap;
	}

	/**
	 * The columns in column index order.
	 */
	public List<DbMetadataColumn> getColumns() {
		return columns;
	}

	/**
	 * The index is the list size before adding, so indexes run from 0 in add order. Adding clears
	 * the cached grouping so the next call rebuilds it.
	 */
	void addColumn(DbMetadataColumn column) {
		column.setTable(this);
		column.setColumnIndex(columns.size());
		columns.add(column);
		columnsByTableGroup = null;
	}

	/**
	 * Matches ignoring case and skips unnamed columns; the first match wins, and null means none.
	 */
	public DbMetadataColumn getColumn(String columnName) {
		for (DbMetadataColumn column : columns) {
			if (column.getName() != null && column.getName().equalsIgnoreCase(columnName)) {
				return column;
			}
		}
		return null;
	}

	public DbMetadataColumn getPrimaryKey() {
		return primaryKey;
	}

	void setPrimaryKey(DbMetadataColumn primaryKey) {
		this.primaryKey = primaryKey;
	}

	/**
	 * @return the link to the parent table, null for a root table
	 */
	public DbMetadataRelation getParentRelation() {
		return parentRelation;
	}

	void setParentRelation(DbMetadataRelation parentRelation) {
		this.parentRelation = parentRelation;
	}

	/**
	 * The columns per table group: first the table itself (blank group name), then each extension
	 * group, whose columns start with the primary key.
	 */
	public synchronized List<Tuple<String, DbMetadataColumn[]>> getColumnsByTableGroup() {
		// Built once and cached until a column is added; synchronized so two first calls do not
		// rebuild at the same time.
		if (columnsByTableGroup == null) {
			Map<String, List<DbMetadataColumn>> groups = new LinkedHashMap<>();
			// The blank group is inserted first, and the map keeps insertion order, so it always
			// comes first, even when empty.
			groups.put("", new ArrayList<>());
			for (DbMetadataColumn column : columns) {
				// The primary key stays in the base group even if it has a table group. Example:
				// id (key), name, memo in group "ext" give ["": id, name] and ["ext": id, memo].
				String group = column == primaryKey || StringUtils.isBlank(column.getTableGroup()) ? "" : column.getTableGroup();
				groups.computeIfAbsent(group, g -> {
					List<DbMetadataColumn> list = new ArrayList<>();
					// Needs the primary key set before grouping; each extension group starts with
					// it.
					list.add(primaryKey);
					return list;
				}).add(column);
			}
			List<Tuple<String, DbMetadataColumn[]>> result = new ArrayList<>(groups.size());
			for (Map.Entry<String, List<DbMetadataColumn>> group : groups.entrySet()) {
				result.add(new Tuple<>(group.getKey(), group.getValue().toArray(new DbMetadataColumn[0])));
			}
			columnsByTableGroup = result;
		}
		return columnsByTableGroup;
	}

	/**
	 * The full-text indexed properties of this table, keyed by column name.
	 */
	public Map<String, ISimpleProperty> getFullIndexProperties() {
		return fullIndexProperties;
	}

	public String getFullIndexName() {
		return fullIndexName;
	}

	void setFullIndexName(String fullIndexName) {
		this.fullIndexName = fullIndexName;
	}

	/**
	 * @return the name of the bill number property, or null
	 */
	public String getBillNo() {
		return billNo;
	}

	void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	@Override
	public String toString() {
		return name;
	}
}
