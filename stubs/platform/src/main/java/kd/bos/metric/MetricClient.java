// Stand-in for the platform's metric client: timers under a name prefix (see Timer: nothing is kept).
package kd.bos.metric;

public class MetricClient {
	public MetricClient(String prefix) {
	}

	public Timer timer(String name) {
		return new Timer();
	}
}
