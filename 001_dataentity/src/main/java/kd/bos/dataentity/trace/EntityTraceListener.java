/*
 * Callbacks that EntityTraceListenerProxy invokes on span create, event and close, catching any
 * exception they throw.
 */
package kd.bos.dataentity.trace;

import java.util.Set;

/**
 * 链路监听器，接收链路的创建、事件及关闭回调
 * 
 */
public interface EntityTraceListener {

	/**
	 * No-op by default, so an implementation need only handle events and close.
	 */
	default void create(EntityTraceSpanInfo span) {
	}

	void event(EntityTraceSpanInfo span, String event);

	void close(EntityTraceSpanInfo span);

	void setWriterManager(WriterManager writerManager);

	/**
	 * 设置配置
	 * 
	 * @param config
	 */
	void setConfig(EntityTraceConfig config);

	/**
	 * 设置参数
	 * 
	 * @param param
	 */
	void setParam(ListenSchemeParam param);

	/**
	 * 监听类型
	 */
	Set<String> getListenTypes();

}
