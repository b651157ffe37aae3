// Stand-in for the sharding engine's table of a parsed statement.
package kd.bos.xdb.sharding.sql.parser;

public interface TableInfo {
	String getName();
}
