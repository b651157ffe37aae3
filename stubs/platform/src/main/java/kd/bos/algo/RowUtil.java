// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): row helpers.
package kd.bos.algo;

import kd.bos.algo.dataset.AbstractRow;

public final class RowUtil {

	private RowUtil() {
	}

	/** A copy of the row that stays valid after its data set moves on. */
	public static Row persist(Row row) {
		return row instanceof AbstractRow ? ((AbstractRow) row).persist() : row;
	}
}
