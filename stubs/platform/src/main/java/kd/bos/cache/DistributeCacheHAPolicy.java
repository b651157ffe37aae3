// Stand-in for the platform's distributed-cache HA policy: no options here.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
