/*
 * Wraps one distributed sessionless cache region, with a separate cache type for each account, to
 * hold prompt word translations. The type name is the resource prefix plus the current account ID.
 * Resolving it throws when the request has no account, so the type-based helpers need a request
 * context. Translations share the cache with the LOADED marker string. isLoaded(String) counts any
 * non-empty value, the marker included, as present, while isData leaves the marker out.
 */
package kd.bos.dataentity.resource.cache;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;

/**
 * 国际化提示词缓存管理，按账套区分缓存类型<br>
 * 以资源key与语言为缓存key，译文为缓存值
 */
public class PromptWordCacheMrg {
	/**
	 * Process-wide flag, read and written only through its accessors and kept apart from the
	 * LOADED markers stored in the cache.
	 */
	private static  boolean isLoaded = false;
	private static final String BS_PROMPT_WORD_REGION = "Prompt_Word";
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache(BS_PROMPT_WORD_REGION);

	private static final String BS_PROMPT_WORD = "BS_PROMPT_WORD_";
	public static final String DATA_PROMPT_WORD_RES = "BS_PROMPT_WORD_RES";
	public static final String LOADED = "DATA_LOADED";

	public static void setIsLoaded(boolean _isLoaded) {
		
		isLoaded = _isLoaded;

	}

	public static boolean isLoaded() {
		return isLoaded;
	}

	private static String getAcctId() {
		String acctId = CacheKeyUtil.getAcctId();
		if (acctId == null || acctId.length() == 0) {
			throw new RuntimeException(ResManager.loadKDString("当前租户为空.", "PromptWordCacheMrg_0", "bos-dataentity"));
		}

		return acctId;
	}

	public static String getType4PromptWordRes() {
		// For account 100 this gives BS_PROMPT_WORD_RES_100.
		return DATA_PROMPT_WORD_RES + "_" + getAcctId();
	}

	public static void clearAllCache() {
		cache.removeType(getType4PromptWordRes());
	}

	public static void clearCache(String type) {
		cache.removeType(type);
	}

	public static void clearCache(String type, String key) {
		cache.remove(type, key);
	}

	/**
	 * Fetches every entry of the type and removes the matching keys one at a time.
	 */
	public static void clearCacheWithPrefix(String type, String keyPrefix) {
		Map<String, String> kvs = cache.getAll(type);
		if (kvs != null && kvs.size() > 0) {
			for (String key : kvs.keySet()) {
				if (key.startsWith(keyPrefix)) {
					cache.remove(type, key);
				}
			}
		}
	}

	public static String getCache(String type, String key) {
		return (String) cache.get(type, key);
	}

	public static void putCache(String type, String key, String value) {
		cache.put(type, key, value);
	}

	public static void putCache(String type, Map<String, String> values) {
		cache.put(type, values);
	}

	public static Map<String, String> getCache(String type) {
		return cache.getAll(type);
	}

	/**
	 * Stores the marker under the given key, as the full-table load does under the LOADED key
	 * itself.
	 */
	public static void loaded(String type, String key) {
		cache.put(type, key, LOADED);
	}

	public static boolean isData(String value) {
		if (value == null || value.length() == 0) {
			return false;
		}
		return !value.equals(LOADED);
	}

	public static boolean isLoaded(String value) {
		if (value == null || value.length() == 0) {
			return false;
		}
		return true;
	}

}
