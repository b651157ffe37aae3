// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): a scope that closes the data sets made in it on this thread.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public final class AlgoContext implements AutoCloseable {

	private static final ThreadLocal<AlgoContext> CURRENT = new ThreadLocal<>();

	private final AlgoContext outer = CURRENT.get();
	private final List<DataSet> dataSets = new ArrayList<>();

	AlgoContext() {
		CURRENT.set(this);
	}

	/** Called by every new data set: the open context of this thread, if any, closes it at its end. */
	public static void register(DataSet ds) {
		AlgoContext ctx = CURRENT.get();
		if (ctx != null) {
			ctx.dataSets.add(ds);
		}
	}

	@Override
	public void close() {
		CURRENT.set(outer);
		for (DataSet ds : dataSets) {
			ds.close();
		}
		dataSets.clear();
	}
}
