/*
 * Output sink that WriterManager passes each event and each span close to.
 */
package kd.bos.dataentity.trace;

/**
 * 输出接口类
 * 
 */
public interface EntityTraceWriter {

	/**
	 * 等级
	 */
	public enum InfoLevel {

		/**
		 * Values rise with severity, from 5 for DETAIL to 30 for ERROR, so levels can be compared
		 * by number.
		 */
		DETAIL(5), INFO(10), IMPORTANT(15), WARN(20), ERROR(30);

		private int value;

		private InfoLevel(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

	}

	/**
	 * 同一输出接口
	 * 
	 * @param span
	 */
	void write(EntityTraceSpanInfo span, String event, InfoLevel level);

	/**
	 * 输出方法，约定为链路结束时触发该方法
	 * 
	 * @param span
	 */
	void close(EntityTraceSpanInfo span);

	/**
	 * 设置配置
	 * 
	 * @param config
	 */
	void setConfig(EntityTraceConfig config);
}
