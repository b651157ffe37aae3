// Stand-in for the sharding engine's close callback (no checked exception).
package kd.bos.xdb.util;

@FunctionalInterface
public interface Closeable extends AutoCloseable {
	@Override
	void close();
}
