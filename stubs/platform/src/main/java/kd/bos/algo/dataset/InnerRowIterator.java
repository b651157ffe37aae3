// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): the row source behind an AbstractDataSet.
package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.Row;

public abstract class InnerRowIterator implements Iterator<Row> {

	public abstract boolean _hasNext();

	public abstract Row _next();

	@Override
	public final boolean hasNext() {
		return _hasNext();
	}

	@Override
	public final Row next() {
		return _next();
	}

	static InnerRowIterator of(Iterator<Row> rows) {
		return new InnerRowIterator() {
			@Override
			public boolean _hasNext() {
				return rows.hasNext();
			}

			@Override
			public Row _next() {
				return rows.next();
			}
		};
	}
}
