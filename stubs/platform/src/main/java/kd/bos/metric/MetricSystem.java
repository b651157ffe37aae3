// Stand-in for the platform's metric registry: timers by name, in memory.
package kd.bos.metric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetricSystem {
	private static final Map<String, Timer> timers = new ConcurrentHashMap<>();

	public static Timer timer(String name) {
		return timers.computeIfAbsent(name, k -> new Timer());
	}
}
