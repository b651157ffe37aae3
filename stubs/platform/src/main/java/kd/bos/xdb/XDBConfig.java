// Stand-in for the sharding engine's settings: no table has a sharding config; batch size from xdb.queryIndexBatchSize.
package kd.bos.xdb;

import kd.bos.util.ConfigurationUtil;

public class XDBConfig {
	public interface ShardingConfigProvider {
		Object getConfig(String tableName);
	}

	private static final XDBConfig instance = new XDBConfig();
	private static final ShardingConfigProvider provider = tableName -> null;

	public static XDBConfig get() {
		return instance;
	}

	public static ShardingConfigProvider getShardingConfigProvider() {
		return provider;
	}

	public int getQueryIndexBatchSize() {
		return ConfigurationUtil.getInteger("xdb.queryIndexBatchSize", 1000);
	}
}
