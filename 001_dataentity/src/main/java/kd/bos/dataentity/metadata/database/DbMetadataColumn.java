package kd.bos.dataentity.metadata.database;

import java.util.List;

import kd.bos.dataentity.entity.AutoSync;
import kd.bos.db.SqlParameter;

/**
 * One column of a mapped table. Its column index is its position in the table's column list, and
 * in every row array built for that table.
 */
public class DbMetadataColumn {

	private String name;
	/**
	 * Set by the owning table when the column is added; row arrays are indexed by it.
	 */
	private int columnIndex;
	private int dbType;
	private Class<?> clrType;
	private Object defaultValue;
	private boolean enableNull;
	private boolean encrypt;
	private String tableGroup;
	private final AutoSync autoSync = AutoSync.Never;
	private DbMetadataTable table;

	public DbMetadataColumn() {
	}

	/**
	 * Leaves enableNull and encrypt false and sets no table group or default value.
	 */
	public DbMetadataColumn(String name, int dbType, Class<?> clrType) {
		this.name = name;
		this.dbType = dbType;
		this.clrType = clrType;
	}

	public String getName() {
		return name;
	}

	/**
	 * Setters are package-private, so only the mapping classes in this package shape a column.
	 */
	void setName(String name) {
		this.name = name;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	/**
	 * @return a java.sql.Types code
	 */
	public int getDbType() {
		return dbType;
	}

	void setDbType(int dbType) {
		this.dbType = dbType;
	}

	public Class<?> getClrType() {
		return clrType;
	}

	void setClrType(Class<?> clrType) {
		this.clrType = clrType;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean getEnableNull() {
		return enableNull;
	}

	void setEnableNull(boolean enableNull) {
		this.enableNull = enableNull;
	}

	public boolean getEncrypt() {
		return encrypt;
	}

	void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	/**
	 * @return the table group, blank for the table itself
	 */
	public String getTableGroup() {
		return tableGroup;
	}

	void setTableGroup(String tableGroup) {
		this.tableGroup = tableGroup;
	}

	/**
	 * No mapped column is filled by the database, so none is read back after a save.
	 */
	public AutoSync getAutoSync() {
		return autoSync;
	}

	public DbMetadataTable getTable() {
		return table;
	}

	void setTable(DbMetadataTable table) {
		this.table = table;
	}

	/**
	 * The SQL text that stands for this column's value.
	 */
	public String getPlaceholder() {
		return "?";
	}

	/**
	 * Adds this column's value in the row array (at the column index) as a parameter.
	 */
	public void addSqlParameter(List<SqlParameter> params, Object[] row) {
		// The row must be at least as long as the table's column list, else
		// ArrayIndexOutOfBoundsException. The parameter carries the column name and SQL type code.
		params.add(new SqlParameter(name, dbType, row[columnIndex]));
	}

	@Override
	public String toString() {
		return name;
	}
}
