package kd.bos.dataentity.utils;

/**
 * String helpers of the data model: the platform's, plus a blank test for any value.
 */
public class StringUtils extends kd.bos.util.StringUtils {

	/** A value is blank when it is null or its text is blank. */
	public static boolean isBlank(Object value) {
		// Any value is judged by its toString text, so non-string values are tested as text.
		return value == null || isBlank(value.toString());
	}
}
