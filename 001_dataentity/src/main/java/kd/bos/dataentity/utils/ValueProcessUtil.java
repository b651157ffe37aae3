/*
 * Replaces default-value placeholders: the two date placeholders become the current time,
 * formatted in the default time zone, and any other string is returned unchanged.
 */
package kd.bos.dataentity.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 此类用于处理默认值中的一些特殊处理,形如#CurrentDate#
 */

public class ValueProcessUtil {

	public Object process(String v) {
		Object ret = v;
		// A switch on a String needs v to be non-null, or it throws NullPointerException.
		switch (v) {
		case "#CurrentDatetime#":
			ret = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
			break;
		case "#CurrentDate#":
			ret = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());
			break;
		case "#CurrentUser#":

			break;
		case "#CurrentOrg#":

			break;
		}
		return ret;
	}
}
