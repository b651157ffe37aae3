// Stand-in for the platform's base runtime exception: an error code with formatted arguments.
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private ErrorCode errorCode;

	public KDException(String message) {
		super(message);
	}

	public KDException(ErrorCode code, Object... args) {
		super(format(code, args));
		this.errorCode = code;
	}

	public KDException(Throwable cause, ErrorCode code, Object... args) {
		super(format(code, args), cause);
		this.errorCode = code;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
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
