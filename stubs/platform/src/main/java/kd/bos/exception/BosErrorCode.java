// Stand-in for the platform's catalogue of error codes.
package kd.bos.exception;

public class BosErrorCode {
	public static final ErrorCode bOS = new ErrorCode("bos", "%s");
	public static final ErrorCode systemError = new ErrorCode("systemError", "%s");
	public static final ErrorCode sQL = new ErrorCode("sql", "%s");
	public static final ErrorCode variableNotValid = new ErrorCode("variableNotValid", "%s");
	public static final ErrorCode tableNotDefined = new ErrorCode("tableNotDefined", "%s");
	public static final ErrorCode filterSqlBuilder = new ErrorCode("filterSqlBuilder", "%s");
}
