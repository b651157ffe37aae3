// Stand-in for the platform's strategies for joining tables that live in one database.
package kd.bos.db.tx;

public enum JoinInSameDBStrategy {
	join_rw_first, no_join, join_r_first
}
