// Stand-in for the data-sync service's insert message: a table's inserted rows; the agent stand-in records the table,
// entity, key name and row count only, so columns and rows are not kept.
package kd.bos.orm.datasync;

import java.util.List;

public class InsertDataSyncValue {
	private final String tableName;
	private final String entityNumber;
	private String mainPKName;
	private int count;

	public InsertDataSyncValue(String tableName, String entityNumber, boolean local) {
		this.tableName = tableName;
		this.entityNumber = entityNumber;
	}

	public void setColumnsLs(Object[] columns, String pk, String parentPk) {
	}

	public void setRows(List<Object[]> rows) {
	}

	public void setMainPKName(String mainPKName) {
		this.mainPKName = mainPKName;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getTableName() {
		return tableName;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getMainPKName() {
		return mainPKName;
	}

	public int getCount() {
		return count;
	}
}
