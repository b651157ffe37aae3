/*
 * Read-only view of a span handed to listeners and writers: identity, parent link, tags, timing,
 * derived call-stack text and the writeTag flag.
 */
package kd.bos.dataentity.trace;

import java.util.List;
import java.util.Map;

/**
 * 链路属性
 * 
 */
public interface EntityTraceSpanInfo {

	long getId();

	long getPId();

	String getType();

	String getName();

	long getStartTime();

	int getCost();

	EntityTraceSpanInfo getParent();

	Map<String, String> getTags();

	Map<String, Object> getLocaleTags();

	/**
	 * 获取调用栈
	 * 
	 * @return
	 */
	List<Map<String, Object>> getCallStack();

	/**
	 * 获取最简洁的调用栈
	 * 
	 * @return
	 */
	String getCallFrom();

	/**
	 * EntityTraceSpanImpl renders the tags as key = 'value' pairs and returns an empty string when
	 * there are none.
	 */
	String buildSpanInfo();

	boolean isRootSpan();

	boolean isWriteTag();

	/**
	 * 将本链路的tag写入到日志文件中
	 * 
	 * @param writeTag
	 */
	void setWriteTag(boolean writeTag);
}
