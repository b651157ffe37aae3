/*
 * Unchecked exception with a cause; EntityItemLazyLoader catches it and treats an unknown root
 * entity as not found.
 */
package kd.bos.orm.query;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class EntityNotExistsException extends RuntimeException {
	private static final long serialVersionUID = -7405198767540716379L;

	public EntityNotExistsException(String msg, Exception cause) {
		super(msg, cause);
	}
}
