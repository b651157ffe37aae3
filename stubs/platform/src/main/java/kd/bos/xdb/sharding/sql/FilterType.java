// Stand-in for the sharding engine's hint condition kinds.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
	eq, in_range
}
