// Stand-in for the platform's privacy constants.
package kd.bos.db.privacy;

import kd.bos.exception.ErrorCode;

public class PrivacyDataConstant {
	public static final ErrorCode WARNCODE = new ErrorCode("privacyWarn", "%s");
}
