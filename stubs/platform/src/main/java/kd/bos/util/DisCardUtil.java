// Stand-in for the platform's hook that marks the current thread's work as discarded: nothing to mark here.
package kd.bos.util;

public class DisCardUtil {
	public static void discard() {
	}
}
