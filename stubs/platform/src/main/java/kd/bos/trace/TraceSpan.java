// Stand-in for the platform's APM span: times itself and keeps its tags and events in memory.
package kd.bos.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TraceSpan implements AutoCloseable {
	private final String type;
	private final String name;
	private final long startTime = System.currentTimeMillis();
	private final Map<String, String> tags = new LinkedHashMap<>();
	private final List<String> events = new ArrayList<>();
	private long endTime;

	TraceSpan(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public TraceSpan addTag(String key, String value) {
		return addTag(key, value, false);
	}

	public TraceSpan addTag(String key, String value, boolean force) {
		if (force || TraceConfig.isTagEnable(type, key)) {
			tags.put(key, value);
		}
		return this;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public void logEvent(String event) {
		events.add(event);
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
