/*
 * Holds, with getters only, one SQL text with its parameters, the database route to run it on and
 * a parent foreign key name; SqlTreeNode keeps one per node.
 */
package kd.bos.orm.query;

import kd.bos.db.DBRoute;

public class SqlRequest {

	private String sql;
	private Object[] params;
	private DBRoute dbRoute;
	private String parentFK;

	public SqlRequest(String sql, Object[] params, DBRoute dbRoute, String parentFK) {
		this.sql = sql;
		this.params = params;
		this.dbRoute = dbRoute;
		this.parentFK = parentFK;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParams() {
		return params;
	}

	public DBRoute getDbRoute() {
		return dbRoute;
	}

	public String getParentFK() {
		return parentFK;
	}
}
