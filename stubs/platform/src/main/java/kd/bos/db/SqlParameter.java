// Stand-in for the platform's SQL parameter: a name, a java.sql.Types code and a value, bound by position.
package kd.bos.db;

import java.io.Serializable;

public class SqlParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final int dbType;
	private final Object value;

	/** A table-valued parameter (only for databases with table variables). */
	public SqlParameter(Object value) {
		this(null, java.sql.Types.ARRAY, value);
	}

	public SqlParameter(String name, int dbType, Object value) {
		this.name = name;
		this.dbType = dbType;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getDbType() {
		return dbType;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
