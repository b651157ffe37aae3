// Stand-in for the sharding engine's "do not shard" hint: without sharding the SQL stays as it is.
package kd.bos.xdb.hint;

public class NoShardingHint {
	public static String genNoShardingSQL(String sql) {
		return sql;
	}
}
