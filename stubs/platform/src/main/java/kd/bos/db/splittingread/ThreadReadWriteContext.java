// Stand-in for the platform's read/write splitting context: one database serves reads and writes, so temp tables are always allowed.
package kd.bos.db.splittingread;

public class ThreadReadWriteContext {
	public static boolean isAllowUseTempTable() {
		return true;
	}

	public static void forceSetWriteMode() {
	}
}
