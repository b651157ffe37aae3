// Stand-in for the sharding engine's hint context: per thread, the hints (table and conditions) a caller set, stacked; only the table is read.
package kd.bos.xdb.hint;

import java.util.ArrayDeque;
import java.util.Deque;

public class ShardingHintContext implements AutoCloseable {
	private static final ThreadLocal<Deque<ShardingHintContext>> current = ThreadLocal.withInitial(ArrayDeque::new);
	private final String table;
	private final boolean barrier;

	private ShardingHintContext(String table, boolean barrier) {
		this.table = table;
		this.barrier = barrier;
	}

	public static ShardingHintContext get() {
		return current.get().peek();
	}

	public static ShardingHintContext create(String table, HintCondition... conditions) {
		return new ShardingHintContext(table, false);
	}

	/** A barrier hides the outer hints from what runs inside it. */
	public static ShardingHintContext createBarrierAndSet() {
		ShardingHintContext ctx = new ShardingHintContext(null, true);
		ctx.set();
		return ctx;
	}

	public static boolean canHintNestedIfExistsGroupHintTable(String table) {
		return true;
	}

	public void set() {
		current.get().push(this);
	}

	@Override
	public void close() {
		current.get().remove(this);
	}

	public boolean isBarrier() {
		return barrier;
	}

	public boolean isHintForTable(String table) {
		return this.table != null && this.table.equalsIgnoreCase(table);
	}
}
