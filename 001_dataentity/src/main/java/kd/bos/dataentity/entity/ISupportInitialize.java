package kd.bos.dataentity.entity;

/**
 * 批量初始化：beginInit 与 endInit 之间的赋值不触发属性变更，不记录脏标记
 */
public interface ISupportInitialize {

	void beginInit();

	/**
	 * Calls nest: each beginInit needs its own endInit.
	 */
	void endInit();
}
