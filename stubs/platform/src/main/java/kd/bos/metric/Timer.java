// Stand-in for the platform's metric timer: times calls for a metric service, which is not here, so nothing is kept.
package kd.bos.metric;

public class Timer {
	public Context time() {
		return new Context();
	}

	public static class Context {
		public void stop() {
		}
	}
}
