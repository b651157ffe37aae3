package kd.bos.dataentity.exception;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * This exception will be thrown when the parameter is invalid.
 */
@SdkPublic
public class ORMArgInvalidException extends OrmException implements Serializable {
    
	/**
	 * The serialization identifier is fixed, so changing it breaks reading of instances that were
	 * serialized earlier.
	 */
	private static final long serialVersionUID = -7595896684672885362L;

	/**
     * Initializes a new instance of the <see cref="ORMArgInvalidException"/> class.
     * @param code Error code.
     * @param message Error message.
     */
    public ORMArgInvalidException(String code, String message) {
        super(code, message);
    }
    
    /**
     * Initializes a new instance of the <see cref="ORMArgInvalidException"/> class.
     * @param code Error code.
     * @param message Error message.
     * @param inner Inner exception.
     */
    public ORMArgInvalidException(String code, String message, RuntimeException inner) {
        // The inner exception is kept as the cause, so the original stack trace stays reachable
        // through getCause.
        super(code, message, inner);
    }
}
