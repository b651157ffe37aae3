package kd.bos.dataentity;

import java.util.List;

/**
 * ListSync 的回调：源元素 S 与目标元素 T 的匹配、更新、新建、加入与移除
 */
public interface IListSyncFunction<S, T> {

	/**
	 * Each target element is paired with at most one source.
	 */
	boolean equals(S source, T target);

	void update(S source, T target);

	/**
	 * 为未匹配的源元素新建目标元素；返回 null 表示不加入
	 */
	T create(S source);

	void add(List<T> targetList, T item);

	/**
	 * 目标中未匹配的元素；由回调决定是否真正移除
	 */
	void remove(List<T> targetList, T item, int index);
}
