// Stand-in for the sharding engine's context: no sharding runs here, so a listener a caller adds is never called.
package kd.bos.xdb.context;

import kd.bos.xdb.engine.ShardingResult;

public class XDBContext implements AutoCloseable {
	public interface ShardingListener {
		void onSharding(ShardingResult[] results);
	}

	public void addShardingListener(ShardingListener listener) {
	}

	@Override
	public void close() {
	}
}
