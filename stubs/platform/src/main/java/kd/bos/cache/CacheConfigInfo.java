// Stand-in for the platform's cache settings: not enforced (the caches here live in memory), so not kept.
package kd.bos.cache;

public class CacheConfigInfo {
	public void setTimeout(int timeout) {
	}

	public void setMaxMemSize(int maxMemSize) {
	}

	public void setMaxItemSize(int maxItemSize) {
	}
}
