// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): a data set whose rows come from a supplied iterator, made on first read.
package kd.bos.algo.dataset;

import java.util.Iterator;
import java.util.function.Supplier;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowsDataSet extends AbstractDataSet {

	private final RowMeta rowMeta;
	private final Supplier<Iterator<Row>> rows;

	public RowsDataSet(String name, RowMeta rowMeta, Supplier<Iterator<Row>> rows, AbstractDataSet... inputs) {
		super(name, inputs);
		this.rowMeta = rowMeta;
		this.rows = rows;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	protected InnerRowIterator createIterator() {
		return InnerRowIterator.of(rows.get());
	}
}
