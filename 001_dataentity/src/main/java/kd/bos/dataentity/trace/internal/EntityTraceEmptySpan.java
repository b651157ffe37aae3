/*
 * Span that records nothing while satisfying both span interfaces: tag, event and close calls are
 * ignored, chaining methods return the same instance, and getters return 0, false or null.
 */
package kd.bos.dataentity.trace.internal;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;

class EntityTraceEmptySpan implements EntityTraceSpan, EntityTraceSpanInfo {

	/**
	 * Created lazily by getInstance; making that method synchronized keeps every caller on one
	 * shared instance.
	 */
	private static EntityTraceEmptySpan instance;

	private EntityTraceEmptySpan() {
	}

	public static synchronized EntityTraceEmptySpan getInstance() {
		if (instance == null) {
			instance = new EntityTraceEmptySpan();
		}
		return instance;
	}

	@Override
	public long getId() {
		// Id and parent id are both 0, the same value EntityTraceSpanImpl.getPId returns for a
		// root span.
		return 0;
	}

	@Override
	public long getPId() {
		return 0;
	}

	@Override
	public EntityTraceSpanInfo getParent() {
		return null;
	}

	/**
	 * Null rather than empty maps, so callers must check before reading entries.
	 */
	@Override
	public Map<String, String> getTags() {
		return null;
	}

	@Override
	public Map<String, Object> getLocaleTags() {
		return null;
	}

	@Override
	public List<Map<String, Object>> getCallStack() {
		return null;
	}

	@Override
	public String getCallFrom() {
		return null;
	}

	@Override
	public String buildSpanInfo() {
		return null;
	}

	@Override
	public boolean isRootSpan() {
		// Reports itself as neither root nor writing tags, and setWriteTag below ignores its
		// argument.
		return false;
	}

	@Override
	public boolean isWriteTag() {
		return false;
	}

	@Override
	public void setWriteTag(boolean writeTag) {
	}

	@Override
	public void close() {

	}

	@Override
	public EntityTraceSpan addTag(String key, String value) {
		// Returns this so chained calls keep working while the tag is dropped.
		return this;
	}

	@Override
	public EntityTraceSpan addTag(String key, String value, boolean force) {
		return this;
	}

	@Override
	public EntityTraceSpan logEvent(String event) {
		return this;
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public int getCost() {
		return 0;
	}

	@Override
	public long getStartTime() {
		return 0;
	}

	@Override
	public void methodInstrumentForThreaddump() {
	}

	@Override
	public boolean isRealtime() {
		return false;
	}

	@Override
	public EntityTraceSpan addLocaleTag(String key, Object value) {
		return this;
	}

	@Override
	public void fireEvent(String event) {
	}

}
