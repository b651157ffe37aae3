// Stand-in for the platform's SQL builder: SQL text with its positional parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(Object text, Object... params) {
		sql.append(text);
		this.params.addAll(Arrays.asList(params));
		return this;
	}

	/** Appends "field IN (?,?,...)" with one parameter per value. */
	public SqlBuilder appendIn(String field, Object[] values) {
		sql.append(' ').append(field).append(" IN (");
		for (int i = 0; i < values.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
			params.add(values[i]);
		}
		sql.append(')');
		return this;
	}

	public String getSQL() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}

	@Override
	public String toString() {
		return getSQL();
	}
}
