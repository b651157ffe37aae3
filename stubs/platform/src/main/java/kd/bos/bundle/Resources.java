// Stand-in for the platform's resource bundles: no bundles here, so texts fall back to the source text.
package kd.bos.bundle;

import java.util.IllegalFormatException;
import java.util.Locale;

public class Resources {
	public static String get(Locale locale, String project, String resId, String src, Object... args) {
		return format(src, args);
	}

	/** Formats with String.format; a text that is not a valid pattern comes back unchanged. */
	public static String format(String text, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		try {
			return String.format(text, args);
		} catch (IllegalFormatException e) {
			return text;
		}
	}

	public static String missBundle(String text) {
		return text;
	}

	public static String missBundleKey(String text) {
		return text;
	}
}
