/*
 * Treats each span as a node in a per-thread stack: the constructor pushes the new span onto a
 * thread-local and close pops back to its parent. A root span fetches the thread's listener proxy
 * and children reuse the parent's, so one proxy notifies listeners for the whole chain. Unless the
 * hint disables it, each span also mirrors tags, events and timing into an inner Tracer span.
 */
package kd.bos.dataentity.trace.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.trace.EntityTraceConst;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.db.DB;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

class EntityTraceSpanImpl implements EntityTraceSpan, EntityTraceSpanInfo {

	/**
	 * Holds the innermost open span of each thread.
	 */
	private static ThreadLocal<EntityTraceSpanImpl> tl = new ThreadLocal<>();

	private EntityTraceSpanImpl parent = null;

	private String callFrom;

	private Long id;
	private boolean writeTag;
	private EntityTraceListenerProxy listenerProxy;
	private Map<String, String> tags;
	private Map<String, Object> localeTags;
	// 链路追踪实现
	private TraceSpan innerSpan;
	private String type;
	private String name;

	private long startTime;

	public EntityTraceSpanImpl(String type, String name, EntityTraceHint hint) {

		tags = new LinkedHashMap<>(4);
		localeTags = new LinkedHashMap<>(4);
		startTime = System.currentTimeMillis();

		// Reading before setting captures the enclosing span as parent, so nesting follows
		// creation order.
		parent = tl.get();
		tl.set(this);

		if (parent == null) {
			listenerProxy = EntityTracerImpl.getEntityTraceListenerProxy();
		} else {
			listenerProxy = parent.listenerProxy;
		}

		this.type = type;
		this.name = name;

		// A null hint counts as linking, so create(type, name) always opens an inner span.
		if (hint == null || hint.isLinkToApm()) {
			innerSpan = Tracer.create(type, name, false);
		}

		if (listenerProxy != null) {
			listenerProxy.fireCreate(this);
		}
	}

	public static EntityTraceSpanImpl getCurrent() {
		return tl.get();
	}

	/**
	 * 出栈
	 */
	@Override
	public void close() {

		// Listeners see the close while this span is still current; then the inner span closes and
		// the thread-local is set to this span's parent.
		if (listenerProxy != null) {
			listenerProxy.fireClose(this);
		}

		if (innerSpan != null) {
			innerSpan.close();
		}

		// 出栈
		tl.set(parent);
	}

	@Override
	public EntityTraceSpan addTag(String key, String value) {
		return addTag(key, value, false);
	}

	@Override
	public EntityTraceSpan addTag(String key, String value, boolean force) {

		if (innerSpan != null) {
			innerSpan.addTag(key, value, force);
		}
		// Stored locally even without an inner span; the force flag reaches only the inner span,
		// and a repeated key overwrites its value in place.
		tags.put(key, value);
		return this;
	}

	@Override
	public EntityTraceSpan logEvent(String event) {
		if (innerSpan != null) {
			innerSpan.logEvent(event);
		}
		this.fireEvent(event);
		return this;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getCost() {
		// Without an inner span, cost is wall-clock milliseconds since construction, narrowed to
		// int.
		return innerSpan == null ? (int) (System.currentTimeMillis() - startTime) : innerSpan.getCost();
	}

	@Override
	public long getStartTime() {
		return innerSpan == null ? startTime : innerSpan.getStartTime();
	}

	@Override
	public void methodInstrumentForThreaddump() {
		if (innerSpan != null) {
			innerSpan.methodInstrumentForThreaddump();
		}
	}

	@Override
	public boolean isRealtime() {
		// Read from the shared proxy's config, so all spans of a thread agree; false when there is
		// no proxy or config.
		if (listenerProxy != null && listenerProxy.getConfig() != null) {
			return listenerProxy.getConfig().isRealtime();
		}
		return false;
	}

	@Override
	public EntityTraceSpan addLocaleTag(String key, Object value) {
		localeTags.put(key, value);
		return this;
	}

	@Override
	public void fireEvent(String event) {
		if (listenerProxy != null) {
			listenerProxy.fireEvent(this, event);
		}
	}

	@Override
	public long getId() {
		// Generated once, on the first call, through DB.genGlobalLongId; a child's getPId forces
		// its parent's id to be generated too.
		if (this.id == null) {
			this.id = DB.genGlobalLongId();
		}
		return this.id;
	}

	@Override
	public long getPId() {
		if (this.parent != null) {
			return this.parent.getId();
		}
		return 0;
	}

	@Override
	public EntityTraceSpanInfo getParent() {
		return this.parent;
	}

	@Override
	public boolean isRootSpan() {
		return this.parent == null;
	}

	@Override
	public Map<String, String> getTags() {
		return this.tags;
	}

	@Override
	public Map<String, Object> getLocaleTags() {
		return this.localeTags;
	}

	@Override
	public List<Map<String, Object>> getCallStack() {

		// Recursing to the root first orders the list outermost first: for root A with child B,
		// B's call yields [A, B]. Each call builds a fresh list holding copies of the tag maps, so
		// later tag changes do not alter it.
		List<Map<String, Object>> callStack;
		if (this.parent != null) {
			callStack = this.parent.getCallStack();
		} else {
			callStack = new ArrayList<>(8);
		}

		Map<String, Object> map = new HashMap<>(4);
		map.put(EntityTraceConst.STACK_TYPE, this.getType());
		map.put(EntityTraceConst.STACK_NAME, this.getName());
		map.put(EntityTraceConst.STACK_TAGS, new HashMap<String, String>(tags));
		map.put(EntityTraceConst.STACK_LOCALETAGS, new HashMap<String, Object>(localeTags));
		callStack.add(map);
		return callStack;
	}

	@Override
	public String getCallFrom() {
		// Cached on the first call and built by appending the parent's text: root A gives " at
		// tA.nA() ", then its child B gives " at tB.nB()  at tA.nA() ".
		if (this.callFrom == null) {
			this.callFrom = String.format(" at %s.%s() %s", this.getType(), this.getName(),
					this.parent == null ? "" : this.parent.getCallFrom());
		}
		return this.callFrom;
	}

	@Override
	public String buildSpanInfo() {

		// 添加当前标签
		if (this.tags.isEmpty()) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> tag : tags.entrySet()) {
			sb.append(tag.getKey()).append(" = '").append(tag.getValue()).append("', ");
		}
		// Trims the trailing comma and space: tags a=1 and b=2 give a = '1', b = '2'.
		sb.setLength(sb.length() - 2);
		return sb.toString();
	}

	@Override
	public boolean isWriteTag() {
		return this.writeTag;
	}

	@Override
	public void setWriteTag(boolean writeTag) {
		this.writeTag = writeTag;
	}

}
