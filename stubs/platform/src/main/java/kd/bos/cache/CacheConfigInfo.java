// Stand-in for the platform's cache settings: kept, not enforced (the caches here live in memory).
package kd.bos.cache;

public class CacheConfigInfo {
	private int timeout;
	private int maxMemSize;
	private int maxItemSize;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setMaxMemSize(int maxMemSize) {
		this.maxMemSize = maxMemSize;
	}

	public void setMaxItemSize(int maxItemSize) {
		this.maxItemSize = maxItemSize;
	}
}
