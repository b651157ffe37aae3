// Stand-in for the sharding layer's database kinds.
package kd.bos.xdb.datasource;

public enum DBType {
	oracle, sqlserver, postgresql, mysql, dm, gs
}
