// Stand-in for the data-sync service's account switch: off unless dts.account.enable=true.
package kd.bos.orm.datasync;

import kd.bos.util.ConfigurationUtil;

public class DtsAccountPower {
	public static boolean isAccountDtsEnable() {
		return ConfigurationUtil.getBoolean("dts.account.enable", Boolean.FALSE);
	}
}
