// Stand-in for the platform's metric registry: timers by name (see Timer: nothing is kept).
package kd.bos.metric;

public class MetricSystem {
	public static Timer timer(String name) {
		return new Timer();
	}
}
