/*
 * Default callbacks for ListSync, so a subclass overrides only the steps it needs. Left as is,
 * create returns null: ListSync then drops unmatched targets but never adds anything for unmatched
 * sources.
 */
package kd.bos.dataentity;

import java.util.List;
import java.util.Objects;

/**
 * IListSyncFunction 的缺省实现：equals 比较相等，update 不做事，create 返回 null，
 * add/remove 直接修改目标列表
 */
public abstract class DefaultSyncFunction<S, T> implements IListSyncFunction<S, T> {

	@Override
	public boolean equals(S source, T target) {
		return Objects.equals(source, target);
	}

	@Override
	public void update(S source, T target) {
	}

	@Override
	public T create(S source) {
		return null;
	}

	@Override
	public void add(List<T> targetList, T item) {
		targetList.add(item);
	}

	@Override
	public void remove(List<T> targetList, T item, int index) {
		// Removes by position, not by item. ListSync passes unmatched indices from high to low, so
		// each index still points at the item it was chosen for.
		targetList.remove(index);
	}
}
