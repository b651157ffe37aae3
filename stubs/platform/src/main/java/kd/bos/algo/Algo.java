// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): makes data sets from rows given in memory.
package kd.bos.algo;

import java.util.Iterator;

import com.google.common.collect.Iterators;

import kd.bos.algo.dataset.ArrayRow;
import kd.bos.algo.dataset.RowsDataSet;

public final class Algo {

	private final String name;

	private Algo(String name) {
		this.name = name;
	}

	public static Algo create(String name) {
		return new Algo(name);
	}

	public static AlgoContext newContext() {
		return new AlgoContext();
	}

	public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
		return new DataSetBuilder(name, rowMeta);
	}

	/** Each array is one row, its values in field order; the iterator is read as the data set is. */
	public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
		return new RowsDataSet(name, rowMeta, () -> Iterators.transform(rows, v -> new ArrayRow(rowMeta, v)));
	}
}
