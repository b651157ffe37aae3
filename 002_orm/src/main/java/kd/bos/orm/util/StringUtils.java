package kd.bos.orm.util;

/**
 * String helpers of the ORM: the platform's, plus an empty test for any value.
 */
public class StringUtils extends kd.bos.util.StringUtils {

	/** A value is empty when it is null or its text is empty. */
	public static boolean isEmpty(Object value) {
		// Only text exactly "" is empty: a blank string such as " " is not, and any non-null value
		// is tested by its toString.
		return value == null || value.toString().isEmpty();
	}
}
