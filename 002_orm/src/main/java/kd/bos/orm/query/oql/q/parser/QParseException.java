/*
 * Unchecked error that QParser throws when an OQL statement cannot be parsed; its message includes
 * the statement text.
 */
package kd.bos.orm.query.oql.q.parser;

public class QParseException extends RuntimeException {

    private static final long serialVersionUID = -3091564779378185315L;

    public QParseException(String message) {
        super(message);
    }

    public QParseException(String message, Throwable cause) {
        super(message, cause);
    }

}
