package kd.bos.dataentity.trace;

import kd.sdk.annotation.SdkPublic;

/**
 * 日志跟踪接口
 * 
 */
@SdkPublic
public interface EntityTraceSpan extends AutoCloseable {

	/**
	 * 关闭
	 */
	void close();

	/**
	 * 增加tag信息，增加到log日志里
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	EntityTraceSpan addTag(String key, String value);

	/**
	 * The force flag is passed through to the inner trace span; the local tag map stores the value
	 * either way.
	 */
	EntityTraceSpan addTag(String key, String value, boolean force);

	/**
	 * 事件 该方法会触发事件回调 fireEvent及写入日志
	 * 
	 * @param event
	 * @return
	 */
	EntityTraceSpan logEvent(String event);

	/**
	 * 类型
	 * 
	 * @return
	 */
	String getType();

	/**
	 * 名称
	 * 
	 * @return
	 */
	String getName();

	/**
	 * 开始时间
	 * 
	 * @return
	 */
	long getStartTime();

	/**
	 * 执行消耗的时间
	 * 
	 * @return
	 */
	int getCost();

	/**
	 * Does nothing when the span has no inner trace span.
	 */
	void methodInstrumentForThreaddump();

	/**
	 * 是否实时记录
	 * 
	 * @return
	 */
	boolean isRealtime();

	/**
	 * 添加本地标签
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	EntityTraceSpan addLocaleTag(String key, Object value);

	/**
	 * 触发日志事件回调
	 * 
	 * @param event 事件
	 */
	void fireEvent(String event);
}
