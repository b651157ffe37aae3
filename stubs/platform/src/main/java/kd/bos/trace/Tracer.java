// Stand-in for the platform's APM tracer: a per-thread stack of open spans.
package kd.bos.trace;

import java.util.ArrayDeque;
import java.util.Deque;

public class Tracer {
	private static final ThreadLocal<Deque<TraceSpan>> spans = ThreadLocal.withInitial(ArrayDeque::new);

	public static TraceSpan create(String type, String name) {
		return create(type, name, false);
	}

	public static TraceSpan create(String type, String name, boolean force) {
		TraceSpan span = new TraceSpan();
		spans.get().push(span);
		return span;
	}

	public static boolean isTracing() {
		return !spans.get().isEmpty();
	}

	static void end(TraceSpan span) {
		spans.get().remove(span);
	}
}
