/*
 * Static core behind EntityTracer: create builds a span that pushes itself onto the thread's
 * stack, the tag, event and close helpers act on the current span if there is one, and
 * getEntityTraceListenerProxy lazily builds one listener proxy per thread.
 */
package kd.bos.dataentity.trace.internal;

import java.util.List;

import kd.bos.dataentity.trace.EntityTraceConfig;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceListener;
import kd.bos.dataentity.trace.EntityTraceSpan;

public final class EntityTracerImpl {

	private static ThreadLocal<EntityTraceListenerProxy> lp = new ThreadLocal<EntityTraceListenerProxy>();

	/**
	 * Marks that this thread has attempted setup, whether or not it succeeded.
	 */
	private static ThreadLocal<Boolean> init = new ThreadLocal<>();

	private EntityTracerImpl() {
	}

	/**
	 * 创建追踪器,跟链路上报对接
	 * 
	 * @param type 类型,业务自定义.做读取判断的用
	 * @param name 备注,展示给用户的
	 * @return
	 */
	public static EntityTraceSpanImpl create(String type, String name) {
		return new EntityTraceSpanImpl(type, name, null);
	}

	public static EntityTraceSpanImpl create(String type, String name, EntityTraceHint hint) {
		return new EntityTraceSpanImpl(type, name, hint);
	}

	/**
	 * 获取当前
	 */
	public static EntityTraceSpanImpl getCurrent() {
		return EntityTraceSpanImpl.getCurrent();
	}

	/**
	 * 关闭当前
	 */
	public static void close() {
		// Closes the innermost open span; its close makes the parent current again.
		EntityTraceSpan span = EntityTraceSpanImpl.getCurrent();
		if (span != null) {
			span.close();
		}
	}

	/**
	 * 添加链路属性
	 * 
	 * @param key   属性名称
	 * @param value 属性值
	 */
	public static void addTag(String key, String value) {
		EntityTraceSpan span = EntityTraceSpanImpl.getCurrent();
		if (span != null) {
			span.addTag(key, value);
		}
	}

	/**
	 * 添加实时监控属性
	 *
	 * @param key   属性名称
	 * @param value 属性值
	 */
	public static void addLocaleTag(String key, String value) {
		EntityTraceSpan span = EntityTraceSpanImpl.getCurrent();
		if (span != null) {
			span.addLocaleTag(key, value);
		}
	}

	/**
	 * 日志记录（搜集事件）
	 * 
	 * @param event 事件
	 */
	public static void logEvent(String event) {
		EntityTraceSpan span = EntityTraceSpanImpl.getCurrent();
		if (span != null) {
			span.logEvent(event);
		}
	}

	public static EntityTraceListenerProxy getEntityTraceListenerProxy() {

		EntityTraceListenerProxy proxy = lp.get();

		// 初始化，只监听一次
		Boolean isInit = init.get();
		// Runs only on the first call per thread; later calls return the stored proxy.
		if (isInit == null && proxy == null) {
			try {
				// The flag and the proxy are stored before the initializer runs, so a failure
				// below is not retried and the thread keeps a proxy with a default config.
				init.set(true);
				proxy = new EntityTraceListenerProxy();
				proxy.setConfig(new EntityTraceConfig());
				lp.set(proxy);
				EntityTraceInitializer entityTraceInitializer = EntityTraceInitializer.get();
				List<EntityTraceListener> listeners = entityTraceInitializer.init();
				proxy.addListener(listeners);
				// Set again after the listeners are added, because setConfig reaches only
				// listeners already registered.
				proxy.setConfig(entityTraceInitializer.getConfig());
			} catch (RuntimeException e) {
				// 监听器记录标签异常直接忽略
			}
		}
		return proxy;
	}
}
