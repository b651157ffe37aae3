// Stand-in for the sharding engine's SQL of one shard.
package kd.bos.xdb.sharding.sql;

public class SQLInfo {
	private final String sql;

	public SQLInfo(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}
}
