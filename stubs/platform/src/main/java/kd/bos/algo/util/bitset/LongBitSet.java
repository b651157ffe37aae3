// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): a sparse set of long values, one bit each in 64-bit words.
package kd.bos.algo.util.bitset;

import java.util.HashMap;
import java.util.Map;

public class LongBitSet {

	private final Map<Long, Long> words = new HashMap<>();

	LongBitSet() {
	}

	public void set(long i) {
		words.merge(i >> 6, 1L << (i & 63), (a, b) -> a | b);
	}

	public boolean get(long i) {
		Long w = words.get(i >> 6);
		return w != null && (w & (1L << (i & 63))) != 0;
	}
}
