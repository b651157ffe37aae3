// Stand-in for the platform's metric client: timers under a name prefix.
package kd.bos.metric;

public class MetricClient {
	private final String prefix;

	public MetricClient(String prefix) {
		this.prefix = prefix;
	}

	public Timer timer(String name) {
		return MetricSystem.timer(prefix + "." + name);
	}
}
