// Stand-in for the platform's APM span: times itself; no APM service is here to take its tags and events.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
	private final long startTime = System.currentTimeMillis();
	private long endTime;

	public TraceSpan addTag(String key, String value) {
		return this;
	}

	public TraceSpan addTag(String key, String value, boolean force) {
		return this;
	}

	public void logEvent(String event) {
	}

	public long getStartTime() {
		return startTime;
	}

	public int getCost() {
		return (int) ((endTime == 0 ? System.currentTimeMillis() : endTime) - startTime);
	}

	/** A marker for thread dumps; nothing to record here. */
	public void methodInstrumentForThreaddump() {
	}

	@Override
	public void close() {
		if (endTime == 0) {
			endTime = System.currentTimeMillis();
			Tracer.end(this);
		}
	}
}
