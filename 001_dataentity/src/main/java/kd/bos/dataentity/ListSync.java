/*
 * Matching is greedy and in source order, and the list is changed only through the callbacks.
 * Example: source [a, b] and target [b, c]. b pairs with target 0 and is updated. c at index 1 is
 * removed. a is then created and added.
 */
package kd.bos.dataentity;

import java.util.ArrayList;
import java.util.List;

/**
 * 把源列表同步到目标列表。列表本身只经由回调修改：
 * <ol>
 * <li>每个源元素与第一个尚未匹配且 equals 的目标元素配对，调用 update</li>
 * <li>未配对的目标元素按下标从大到小调用 remove</li>
 * <li>未配对的源元素调用 create，结果非 null 时调用 add，callUpdateFuncWhenCreated 为 true 时再调用 update</li>
 * </ol>
 */
public final class ListSync {

	private ListSync() {
	}

	public static <S, T> void Sync(List<S> sourceList, List<T> targetList, IListSyncFunction<S, T> syncFunction,
			boolean callUpdateFuncWhenCreated) {
		int targetCount = targetList.size();
		// Marks targets already claimed, so two equal sources never pair with the same target.
		boolean[] matched = new boolean[targetCount];
		List<S> unmatched = new ArrayList<>();
		for (S s : sourceList) {
			int found = -1;
			for (int i = 0; i < targetCount && found < 0; i++) {
				if (!matched[i] && syncFunction.equals(s, targetList.get(i))) {
					found = i;
				}
			}
			if (found < 0) {
				unmatched.add(s);
			} else {
				matched[found] = true;
				syncFunction.update(s, targetList.get(found));
			}
		}
		// Going from the highest index down keeps the lower, unvisited indices valid after each
		// removal.
		for (int i = targetCount - 1; i >= 0; i--) {
			if (!matched[i]) {
				syncFunction.remove(targetList, targetList.get(i), i);
			}
		}
		// Creation runs after removal, so newly added items are never removed in the same pass.
		for (S s : unmatched) {
			T t = syncFunction.create(s);
			if (t != null) {
				syncFunction.add(targetList, t);
				if (callUpdateFuncWhenCreated) {
					syncFunction.update(s, t);
				}
			}
		}
	}
}
