/*
 * Resolves a dot-separated property path to a mapping by walking a chain of selectors, one segment
 * per step, until the path ends; subclasses supply the child lookup, leaf detection and the
 * mapping itself.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.utils.StringUtils;

public abstract class PathSelector {

	public static boolean TryGetMaping(PathSelector start, String path, RefObject<Object> maping, RefObject<String> errorMessage) {
		String[] itemNames = SpltPath(path);
		PathSelector next = start;
		for (String itemName : itemNames) {
			// Reaching a leaf while segments remain fails the whole lookup, e.g. "qty.x" fails
			// once "qty" is a leaf.
			if (next.getIsLastNode()) {
				maping.argvalue = null;
				errorMessage.argvalue = null;
				return false;
			}
			RefObject<PathSelector> nextRef = new RefObject<PathSelector>(next);
			boolean failed = !next.TryGetItem(itemName, nextRef);
			next = nextRef.argvalue;
			if (failed) {
				maping.argvalue = null;
				errorMessage.argvalue = null;
				return false;
			}
		}
		maping.argvalue = next.getMaping();
		errorMessage.argvalue = null;
		return true;
	}

	private static String[] SpltPath(String path) {
		if (StringUtils.isEmpty(path)) {
			return new String[0];
		}
		// The -1 limit keeps trailing empty segments, so "a." or "a..b" yields an empty name that
		// TryGetItem rejects; an empty path gives no segments and returns the start selector's own
		// mapping.
		return path.split("[.]", -1);
	}

	public final boolean TryGetItem(String itemName, RefObject<PathSelector> subPathSelector) {
		if (StringUtils.isEmpty(itemName)) {
			subPathSelector.argvalue = null;
			return false;
		}
		return tryGetItemCore(itemName, subPathSelector);
	}

	protected abstract boolean tryGetItemCore(String itemName, RefObject<PathSelector> subPathSelector);

	public abstract boolean getIsLastNode();

	public abstract Object getMaping();
}
