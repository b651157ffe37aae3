package kd.bos.dataentity.metadata.database;

/**
 * Links a child table to its parent table: the child column holds the parent's primary key.
 */
public class DbMetadataRelation {

	private final DbMetadataTable parentTable;
	private final DbMetadataColumn childColumn;

	/**
	 * The relation is kept by the child table only; the parent table holds no list of its
	 * children.
	 */
	public DbMetadataRelation(DbMetadataTable parentTable, DbMetadataColumn childColumn) {
		this.parentTable = parentTable;
		this.childColumn = childColumn;
	}

	public DbMetadataTable getParentTable() {
		return parentTable;
	}

	public DbMetadataColumn getChildColumn() {
		return childColumn;
	}
}
