// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): a data set passing on the rows of its input.
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

public class CopiedDataSet2 extends AbstractDataSet {

	public CopiedDataSet2(AbstractDataSet input) {
		super("copied", input);
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return getInput(0).getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		return InnerRowIterator.of(getInput(0));
	}
}
