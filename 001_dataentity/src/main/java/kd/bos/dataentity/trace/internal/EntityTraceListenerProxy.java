/*
 * Passes span create, event and close notifications to a list of listeners and pushes a config to
 * them. EntityTracerImpl builds one instance per thread, and every span in that thread's chain
 * shares it. Each listener is called inside its own try block, so one failing listener does not
 * keep the others from being notified.
 */
package kd.bos.dataentity.trace.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.trace.EntityTraceConfig;
import kd.bos.dataentity.trace.EntityTraceListener;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class EntityTraceListenerProxy {

	private final static Log LOG = LogFactory.getLog(EntityTraceListenerProxy.class);

	/**
	 * Per-thread set of listener class names whose exception has already been logged; it is never
	 * cleared, so each class is logged at most once per thread.
	 */
	private static ThreadLocal<Set<String>> expCL = new ThreadLocal<>();

	private List<EntityTraceListener> listeners;

	private EntityTraceConfig config;

	public EntityTraceListenerProxy() {
		this.listeners = new ArrayList<>(8);
	}

	public void init() {
		this.listeners.clear();
	}

	public void addListener(List<EntityTraceListener> listeners) {
		if (listeners != null) {
			this.listeners.addAll(listeners);
		}
	}

	public void addListener(EntityTraceListener listener) {
		if (listener != null) {
			this.listeners.add(listener);
		}
	}

	public EntityTraceConfig getConfig() {
		return config;
	}

	/**
	 * Only listeners already registered receive the config, so add listeners before calling this.
	 */
	public void setConfig(EntityTraceConfig config) {
		this.config = config;
		for (EntityTraceListener listener : listeners) {
			listener.setConfig(config);
		}
	}

	public void fireCreate(EntityTraceSpanInfo span) {
		for (EntityTraceListener listener : listeners) {
			try {
				listener.create(span);
			} catch (Exception exp) {
				// 防止后台日志太多,一个类的异常只抛一次
				Set<String> expClasses = expCL.get();
				if (expClasses == null) {
					expClasses = new HashSet<>(listeners.size());
					expCL.set(expClasses);
				}
				// Set.add returns false for a name already present, so a later failure from the
				// same class on this thread is swallowed without logging.
				if (expClasses.add(listener.getClass().getName())) {
					LOG.error(exp);
				}
			}
		}
	}

	public void fireEvent(EntityTraceSpanInfo span, String event) {
		for (EntityTraceListener listener : listeners) {
			try {
				listener.event(span, event);
			} catch (Exception exp) {
				// 防止后台日志太多,一个类的异常只抛一次
				Set<String> expClasses = expCL.get();
				if (expClasses == null) {
					expClasses = new HashSet<>(listeners.size());
					expCL.set(expClasses);
				}
				if (expClasses.add(listener.getClass().getName())) {
					LOG.error(exp);
				}
			}
		}
	}

	public void fireClose(EntityTraceSpanInfo span) {
		for (EntityTraceListener listener : listeners) {
			try {
				listener.close(span);
			} catch (Exception exp) {
				// 防止后台日志太多,一个类的异常只抛一次
				Set<String> expClasses = expCL.get();
				if (expClasses == null) {
					expClasses = new HashSet<>(listeners.size());
					expCL.set(expClasses);
				}
				if (expClasses.add(listener.getClass().getName())) {
					LOG.error(exp);
				}
			}
		}
	}
}
