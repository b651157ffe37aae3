// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): collects rows, then makes a data set of them.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.ArrayRow;
import kd.bos.algo.dataset.RowsDataSet;

public class DataSetBuilder {

	private final String name;
	private final RowMeta rowMeta;
	private final List<Row> rows = new ArrayList<>();

	DataSetBuilder(String name, RowMeta rowMeta) {
		this.name = name;
		this.rowMeta = rowMeta;
	}

	public DataSetBuilder append(Object[] values) {
		rows.add(new ArrayRow(rowMeta, values.clone()));
		return this;
	}

	public DataSet build() {
		return new RowsDataSet(name, rowMeta, rows::iterator);
	}
}
