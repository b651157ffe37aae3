/*
 * Public static entry point that forwards each call to EntityTracerImpl, which keeps open spans
 * per thread. The tag, event and close calls act on the thread's current span and do nothing when
 * none is open.
 */
package kd.bos.dataentity.trace;

import kd.bos.dataentity.trace.internal.EntityTracerImpl;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public final class EntityTracer {

	private EntityTracer() {
	}

	public static EntityTraceSpan create(String type, String name) {
		return EntityTracerImpl.create(type, name);
	}

	public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
		return EntityTracerImpl.create(type, name, hint);
	}

	public static EntityTraceSpan getCurrent() {
		return EntityTracerImpl.getCurrent();
	}

	public static void close() {
		EntityTracerImpl.close();
	}

	public static void addTag(String key, String value) {
		EntityTracerImpl.addTag(key, value);
	}

	/**
	 * Only String values are accepted here, though the span itself takes any Object.
	 */
	public static void addLocaleTag(String key, String value) {
		EntityTracerImpl.addLocaleTag(key, value);
	}

	public static void logEvent(String event) {
		EntityTracerImpl.logEvent(event);
	}

	/**
	 * False when no span is open on this thread; otherwise read from the current span's config.
	 */
	public static boolean isRealtime() {
		EntityTraceSpan parentSpan = EntityTracerImpl.getCurrent();
		return parentSpan != null && parentSpan.isRealtime();
	}

}
