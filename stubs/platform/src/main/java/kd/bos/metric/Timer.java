// Stand-in for the platform's metric timer: counts calls and their total time.
package kd.bos.metric;

import java.util.concurrent.atomic.AtomicLong;

public class Timer {
	private final AtomicLong count = new AtomicLong();
	private final AtomicLong totalNanos = new AtomicLong();

	public Context time() {
		return new Context();
	}

	public long getCount() {
		return count.get();
	}

	public long getTotalNanos() {
		return totalNanos.get();
	}

	public class Context {
		private final long start = System.nanoTime();

		public long stop() {
			long elapsed = System.nanoTime() - start;
			count.incrementAndGet();
			totalNanos.addAndGet(elapsed);
			return elapsed;
		}
	}
}
