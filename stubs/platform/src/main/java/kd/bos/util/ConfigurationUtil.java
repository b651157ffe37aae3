// Stand-in for the platform's configuration service: reads Java system properties.
package kd.bos.util;

import java.util.function.Consumer;
import java.util.function.Function;

public class ConfigurationUtil {
	private static <T> T get(String key, T defaultValue, Function<String, T> parse) {
		String value = System.getProperty(key);
		return value == null ? defaultValue : parse.apply(value.trim());
	}

	public static String getString(String key, String defaultValue) {
		return get(key, defaultValue, v -> v);
	}

	public static Boolean getBoolean(String key, Boolean defaultValue) {
		return get(key, defaultValue, Boolean::valueOf);
	}

	public static Integer getInteger(String key, Integer defaultValue) {
		return get(key, defaultValue, Integer::valueOf);
	}

	public static Long getLong(String key, Long defaultValue) {
		return get(key, defaultValue, Long::valueOf);
	}

	public static void observeString(String key, String defaultValue, Consumer<String> consumer) {
		consumer.accept(getString(key, defaultValue));
	}

	public static void observeBoolean(String key, Boolean defaultValue, Consumer<Boolean> consumer) {
		consumer.accept(getBoolean(key, defaultValue));
	}

	public static void observeInteger(String key, Integer defaultValue, Consumer<Integer> consumer) {
		consumer.accept(getInteger(key, defaultValue));
	}

	/** System properties send no change events, so a listener is only kept, never called. */
	public static void observeChange(String key, ConfigurationChangeListener listener) {
	}
}
