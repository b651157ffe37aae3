package kd.bos.dataentity.utils.builder;

/**
 * 构建器
 * 
 * 
 */
public interface Builder<T> {
	/**
	 * 创建对象
	 */
	T build();
}
