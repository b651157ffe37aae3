/*
 * Unchecked error for select expressions rejected by the injection checks.
 */
package kd.bos.orm.query.oql.g.expr;

public class SQLInjectionException extends RuntimeException {

	public SQLInjectionException(String message) {
		super(message);
	}
}
