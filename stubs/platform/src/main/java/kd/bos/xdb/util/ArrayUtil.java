// Stand-in for the sharding engine's array helper.
package kd.bos.xdb.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayUtil {
	/** Splits the array into consecutive pieces of at most size elements. */
	public static List<Object[]> split(Object[] array, int size) {
		List<Object[]> ret = new ArrayList<>();
		for (int i = 0; i < array.length; i += size) {
			ret.add(Arrays.copyOfRange(array, i, Math.min(array.length, i + size)));
		}
		return ret;
	}
}
