/*
 * Checked exception carrying only a message, for a failed lock acquisition.
 */
package kd.bos.orm.lock;

public class AcquireLockFailedException extends Exception {

	private static final long serialVersionUID = -5428016924566081394L;

	public AcquireLockFailedException(String msg) {
		super(msg);
	}

}
