// Stand-in for the platform's base runtime exception: an error code with formatted arguments.
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private ErrorCode errorCode;
	private Object[] args;

	public KDException(String message) {
		super(message);
	}

	public KDException(ErrorCode code, Object... args) {
		super(format(code, args));
		this.errorCode = code;
		this.args = args;
	}

	public KDException(Throwable cause, ErrorCode code, Object... args) {
		super(format(code, args), cause);
		this.errorCode = code;
		this.args = args;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public Object[] getArgs() {
		return args;
	}

	private static String format(ErrorCode code, Object[] args) {
		if (args == null || args.length == 0) {
			return code.getMessage();
		}
		try {
			return String.format(code.getMessage(), args);
		} catch (IllegalFormatException e) {
			return code.getMessage();
		}
	}
}
