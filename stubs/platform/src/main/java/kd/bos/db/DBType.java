// Stand-in for the platform's database kinds.
package kd.bos.db;

public enum DBType {
	Oracle, SQLServer, PostgreSQL, MySQL, DM, GS
}
