// Stand-in for the sharding engine's context: holds the sharding listeners a caller adds.
package kd.bos.xdb.context;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.engine.ShardingResult;

public class XDBContext implements AutoCloseable {
	public interface ShardingListener {
		void onSharding(ShardingResult[] results);
	}

	private final List<ShardingListener> listeners = new ArrayList<>();

	public void addShardingListener(ShardingListener listener) {
		listeners.add(listener);
	}

	public List<ShardingListener> getShardingListeners() {
		return listeners;
	}

	@Override
	public void close() {
		listeners.clear();
	}
}
