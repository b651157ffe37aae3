// Stand-in for the sharding engine's config of a sharded main table (none exist here).
package kd.bos.xdb.sharding.config;

public class MainTableConfig {
}
