// Stand-in for the sharding engine's exception helper.
package kd.bos.xdb.exception;

public class ExceptionUtil {
	public static RuntimeException asRuntimeException(Throwable e) {
		return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
	}
}
