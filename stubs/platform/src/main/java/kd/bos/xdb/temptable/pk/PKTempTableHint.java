// Stand-in for the sharding engine's PK temp-table hint: per thread, the IN-list size from which a temp table is used.
package kd.bos.xdb.temptable.pk;

public class PKTempTableHint implements AutoCloseable {
	private static final ThreadLocal<PKTempTableHint> current = new ThreadLocal<>();
	private final int threshold;

	private PKTempTableHint(int threshold) {
		this.threshold = threshold;
	}

	/** The thread's hint, or null. */
	public static PKTempTableHint get() {
		return current.get();
	}

	public static PKTempTableHint create(int threshold) {
		PKTempTableHint hint = new PKTempTableHint(threshold);
		current.set(hint);
		return hint;
	}

	public int getThreshold() {
		return threshold;
	}

	@Override
	public void close() {
		current.remove();
	}
}
