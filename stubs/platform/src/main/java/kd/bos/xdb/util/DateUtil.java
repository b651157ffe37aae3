// Stand-in for the sharding engine's date helper.
package kd.bos.xdb.util;

import java.text.SimpleDateFormat;

public class DateUtil {
	public static SimpleDateFormat getDateFormat(String pattern) {
		return new SimpleDateFormat(pattern);
	}
}
