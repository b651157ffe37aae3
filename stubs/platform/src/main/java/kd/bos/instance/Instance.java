// Stand-in for the platform's instance information: the application name from the setting "appName".
package kd.bos.instance;

public class Instance {
	public static String getAppName() {
		return System.getProperty("appName", "bos");
	}
}
