// Stand-in for the sharding engine's PK temp-table hint: the IN-list size from which a temp table is used, which a
// caller may set for its thread; nothing here sets one.
package kd.bos.xdb.temptable.pk;

public interface PKTempTableHint {
	/** The thread's hint, or null. */
	static PKTempTableHint get() {
		return null;
	}

	int getThreshold();
}
