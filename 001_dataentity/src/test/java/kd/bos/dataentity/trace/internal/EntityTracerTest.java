/*
 * Tests that spans opened with EntityTracer nest and reach every listener added to the shared
 * listener proxy. The inner span's parent and parent id point to the outer span. getCurrent
 * follows the innermost open span and goes back to the outer one when the inner closes. The
 * listener records each create, event and close so the test can check their order.
 */
package kd.bos.dataentity.trace.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.trace.EntityTraceConfig;
import kd.bos.dataentity.trace.EntityTraceListener;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.trace.ListenSchemeParam;
import kd.bos.dataentity.trace.WriterManager;

class EntityTracerTest {

	@Test
	void nestedSpansReachListener() {
		List<String> seen = new ArrayList<>();
		// Only create, event and close record anything. The other listener methods do nothing or
		// return null.
		EntityTraceListener listener = new EntityTraceListener() {
			public void create(EntityTraceSpanInfo span) {
				seen.add("create " + span.getName());
			}

			public void event(EntityTraceSpanInfo span, String event) {
				seen.add(span.getName() + ": " + event);
			}

			public void close(EntityTraceSpanInfo span) {
				seen.add("close " + span.getName() + " " + span.getTags());
			}

			public void setWriterManager(WriterManager writerManager) {
			}

			public void setConfig(EntityTraceConfig config) {
			}

			public void setParam(ListenSchemeParam param) {
			}

			public Set<String> getListenTypes() {
				return null;
			}
		};
		// The proxy is shared, so init is called in the finally block whether or not an assertion
		// fails.
		EntityTraceListenerProxy proxy = EntityTracerImpl.getEntityTraceListenerProxy();
		proxy.addListener(listener);
		try (EntityTraceSpan outer = EntityTracer.create("orm", "save")) {
			EntityTracer.addTag("entity", "bill");
			try (EntityTraceSpan inner = EntityTracer.create("orm", "insert")) {
				assertSame(inner, EntityTracer.getCurrent());
				assertSame(outer, ((EntityTraceSpanInfo) inner).getParent());
				assertEquals(((EntityTraceSpanInfo) outer).getId(), ((EntityTraceSpanInfo) inner).getPId());
				// The event is logged on the current span, the inner one.
				EntityTracer.logEvent("sql");
			}
			assertSame(outer, EntityTracer.getCurrent());
		} finally {
			proxy.init();
		}
		// Once both spans are closed, no span is current.
		assertNull(EntityTracer.getCurrent());
		// Spans are created outer first and closed inner first. The inner close shows no tags.
		assertEquals(Arrays.asList("create save", "create insert", "insert: sql", "close insert {}", "close save {entity=bill}"), seen);
	}
}
