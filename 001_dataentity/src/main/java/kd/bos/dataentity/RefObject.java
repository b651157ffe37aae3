package kd.bos.dataentity;

/**
 * A holder through which a method hands a value back to its caller (an out parameter).
 */
public class RefObject<T> {
	/**
	 * Public so the callee writes its result straight into the field.
	 */
	public T argvalue;

	public RefObject() {
	}

	public RefObject(T refarg) {
		argvalue = refarg;
	}
}
