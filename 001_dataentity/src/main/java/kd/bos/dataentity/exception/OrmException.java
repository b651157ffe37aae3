package kd.bos.dataentity.exception;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * Orm exception, identified by error code.
 */
@SdkPublic
public class OrmException extends RuntimeException implements Serializable {
    
	private static final long serialVersionUID = -3159532602049862276L;

	/**
	 * This is set only by the coded constructors; after the no-argument constructor it stays null.
	 */
	private String mCode;

    public final String getCode() {
        return mCode;
    }

    /**
     * Initializes a new instance of the <see cref="OrmException"/> class.
     * @param code Error code.
     * @param message Error message.
     */
    public OrmException(String code, String message) {
        super(message);
        this.mCode = code;
    }

    /**
     * Initializes a new instance of the <see cref="OrmException"/> class.
     * @param code Error code.
     * @param message Error message.
     * @param inner Inner exception.
     */
    public OrmException(String code, String message, Throwable inner) {
        // Any Throwable is accepted here, while the subclasses narrow the cause to
        // RuntimeException.
        super(message, inner);
        this.mCode = code;
    }

    /**
     * Initializes a new instance of the <see cref="OrmException"/> class without code and message.
     */
    public OrmException() {
        // Both the code and the message stay null, so callers of getCode must allow for null.
        super();
    }
}
