// Stand-in for the platform's KSQL string helper.
package kd.bos.ksql.util;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
