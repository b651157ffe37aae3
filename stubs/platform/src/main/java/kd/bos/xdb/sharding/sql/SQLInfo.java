// Stand-in for the sharding engine's SQL of one shard.
package kd.bos.xdb.sharding.sql;

public interface SQLInfo {
	String getSql();
}
