package kd.bos.dataentity.utils;

import java.util.Objects;

/**
 * Object helpers of the data model.
 */
public class ObjectUtils {

	/** Equal when both are null or equal, arrays compared by their elements. */
	public static boolean nullSafeEquals(Object o1, Object o2) {
		// deepEquals also compares nested arrays element by element, for example int[]{1}.
		return Objects.deepEquals(o1, o2);
	}
}
