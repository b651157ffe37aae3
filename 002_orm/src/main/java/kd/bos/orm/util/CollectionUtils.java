package kd.bos.orm.util;

import java.util.Collection;

/**
 * Collection helpers of the ORM.
 */
public class CollectionUtils {

	/**
	 * A null collection counts as empty, so callers need no null check first.
	 */
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
