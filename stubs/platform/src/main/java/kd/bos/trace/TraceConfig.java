// Stand-in for the platform's trace settings: "trace.type.<type>" and "trace.tag.<type>.<tag>", off by default.
package kd.bos.trace;

public class TraceConfig {
	public static boolean isTypeEnable(String type) {
		return Boolean.getBoolean("trace.type." + type);
	}

	public static boolean isTagEnable(String type, String tag) {
		return Boolean.getBoolean("trace.tag." + type + "." + tag);
	}
}
