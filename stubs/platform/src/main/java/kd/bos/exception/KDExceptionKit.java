// Stand-in for the platform's exception helper: any throwable as a runtime exception.
package kd.bos.exception;

public class KDExceptionKit {
	public static RuntimeException wrapRuntimeException(Throwable e) {
		return e instanceof RuntimeException ? (RuntimeException) e : new KDException(e, BosErrorCode.bOS, String.valueOf(e.getMessage()));
	}
}
