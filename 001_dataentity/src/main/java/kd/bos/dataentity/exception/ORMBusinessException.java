package kd.bos.dataentity.exception;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * This exception will be thrown when met the business error.
 * It is always used as encapsulation of business exception.
 */
@SdkPublic
public class ORMBusinessException extends OrmException implements Serializable {
    
	/**
	 * The serialization identifier is fixed; this class only carries a code and a message, with no
	 * cause constructor.
	 */
	private static final long serialVersionUID = 5065405155631631965L;

	/**
     * Initializes a new instance of the <see cref="ORMBusinessException"/> class.
     * @param code Error code.
     * @param message Error message.
     */
    public ORMBusinessException(String code, String message) {
        // The code is stored by OrmException and read back through getCode.
        super(code, message);
    }

}
