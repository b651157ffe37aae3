// Stand-in for the data-sync service's insert message: a table's inserted rows with their columns.
package kd.bos.orm.datasync;

import java.util.List;

public class InsertDataSyncValue {
	private final String tableName;
	private final String entityNumber;
	private final boolean local;
	private Object[] columns;
	private String pk;
	private String parentPk;
	private List<Object[]> rows;
	private String mainPKName;
	private int count;

	public InsertDataSyncValue(String tableName, String entityNumber, boolean local) {
		this.tableName = tableName;
		this.entityNumber = entityNumber;
		this.local = local;
	}

	/** The columns are the ORM's column descriptors, one per row value. */
	public void setColumnsLs(Object[] columns, String pk, String parentPk) {
		this.columns = columns;
		this.pk = pk;
		this.parentPk = parentPk;
	}

	public void setRows(List<Object[]> rows) {
		this.rows = rows;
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

	public boolean isLocal() {
		return local;
	}

	public Object[] getColumns() {
		return columns;
	}

	public String getPk() {
		return pk;
	}

	public String getParentPk() {
		return parentPk;
	}

	public List<Object[]> getRows() {
		return rows;
	}

	public String getMainPKName() {
		return mainPKName;
	}

	public int getCount() {
		return count;
	}
}
