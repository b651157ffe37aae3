// Stand-in for the data-sync service's thread context: marks that the thread is writing rows that may be synced.
package kd.bos.orm.datasync;

public class DtsThreadContext implements AutoCloseable {
	private static final ThreadLocal<DtsThreadContext> current = new ThreadLocal<>();
	private final DtsThreadContext outer;

	private DtsThreadContext(DtsThreadContext outer) {
		this.outer = outer;
	}

	public static DtsThreadContext create() {
		DtsThreadContext ctx = new DtsThreadContext(current.get());
		current.set(ctx);
		return ctx;
	}

	public static DtsThreadContext get() {
		return current.get();
	}

	@Override
	public void close() {
		current.set(outer);
	}
}
