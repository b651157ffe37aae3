package kd.bos.dataentity.exception;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * This exception will be thrown when some error related entity model.
 */
@SdkPublic
public class ORMDesignException extends OrmException implements Serializable {
    
	/**
	 * The serialization identifier is fixed, so changing it breaks reading of instances that were
	 * serialized earlier.
	 */
	private static final long serialVersionUID = 4592181972501631757L;
	
	/**
     * Initializes a new instance of the <see cref="ORMDesignException"/> class.
     * @param code Error code.
     * @param message Error message.
     */
	public ORMDesignException(String code, String message) {
        super(code, message);
    }

    /**
     * Initializes a new instance of the <see cref="ORMDesignException"/> class.
     * @param code Error code.
     * @param message Error message.
     * @param inner Inner exception.
     */
    public ORMDesignException(String code, String message, RuntimeException inner) {
        // The inner exception becomes the cause, and the code is still kept separately from the
        // message.
        super(code, message, inner);
    }

}
