// Stand-in for the platform's message bundle: the default text, formatted with MessageFormat.
package kd.bos.bundle;

import java.text.MessageFormat;

public class BosRes {
	public static String get(String bundle, String key, String defaultText, Object... args) {
		return args == null || args.length == 0 ? defaultText : MessageFormat.format(defaultText, args);
	}
}
