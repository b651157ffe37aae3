// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): makes bit sets.
package kd.bos.algo.util.bitset;

public final class BitSetFactory {

	private BitSetFactory() {
	}

	public static LongBitSet createLong() {
		return new LongBitSet();
	}
}
