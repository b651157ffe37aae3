// Stand-in for the data-sync service's thread context: marks that the thread is writing rows that may be synced;
// nothing here reads the mark, so it is not kept.
package kd.bos.orm.datasync;

public class DtsThreadContext implements AutoCloseable {
	public static DtsThreadContext create() {
		return new DtsThreadContext();
	}

	@Override
	public void close() {
	}
}
