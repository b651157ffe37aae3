// Stand-in for the platform's read/write splitting context: one database serves reads and writes, so temp tables are always allowed.
package kd.bos.db.splittingread;

public class ThreadReadWriteContext {
	private static final ThreadLocal<Boolean> writeMode = ThreadLocal.withInitial(() -> Boolean.FALSE);

	public static boolean isAllowUseTempTable() {
		return true;
	}

	public static void forceSetWriteMode() {
		writeMode.set(Boolean.TRUE);
	}

	public static boolean isWriteMode() {
		return writeMode.get();
	}
}
