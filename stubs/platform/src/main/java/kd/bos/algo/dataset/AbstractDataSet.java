// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): base of data sets, with the relational operations done on rows in memory.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.hashjoin.MemHashTable;

/**
 * Each data set is its own single-pass row iterator, built lazily by createIterator, and each
 * operator wraps this one in a RowsDataSet that lists it as input, so closing the result runs its
 * listeners and then closes its inputs. The select, distinct, orderBy and union methods stream or
 * buffer rows in memory; orderBy and copy read every row first, and copy swaps the remaining
 * iterator for the buffered list. toHashTable drains and closes this data set, keeping the first
 * row for each non-null key.
 */
public abstract class AbstractDataSet implements DataSet {

	private final String name;
	private final AbstractDataSet[] inputs;
	private RowMeta rowMeta;
	private InnerRowIterator rows;
	private final List<Listener> listeners = new ArrayList<>();
	private boolean closed;

	public AbstractDataSet(String name, AbstractDataSet... inputs) {
		this.name = name;
		this.inputs = inputs;
		AlgoContext.register(this);
	}

	protected abstract RowMeta createTargetRowMeta();

	protected abstract InnerRowIterator createIterator();

	@Override
	public RowMeta getRowMeta() {
		if (rowMeta == null) {
			rowMeta = createTargetRowMeta();
		}
		return rowMeta;
	}

	public InnerRowIterator innerIterator() {
		if (rows == null) {
			rows = createIterator();
		}
		return rows;
	}

	public AbstractDataSet getInput(int i) {
		return inputs[i];
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		return innerIterator().hasNext();
	}

	@Override
	public Row next() {
		return innerIterator().next();
	}

	@Override
	public boolean isEmpty() {
		return !hasNext();
	}

	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			for (Listener l : listeners) {
				l.beforeClosed();
			}
			realClose();
		}
	}

	/** Releases what this data set holds; by default closes its inputs. */
	public void realClose() {
		for (AbstractDataSet in : inputs) {
			in.close();
		}
	}

	@Override
	public DataSet copy() {
		List<Row> list = Lists.newArrayList((Iterator<Row>) this);
		rows = InnerRowIterator.of(list.iterator());
		return new RowsDataSet(name, getRowMeta(), list::iterator);
	}

	@Override
	public DataSet select(String... fields) {
		return select(false, fields);
	}

	@Override
	public DataSet select(boolean distinct, String[] fields) {
		RowMeta meta = getRowMeta();
		int[] idx = new int[fields.length];
		Field[] fs = new Field[fields.length];
		for (int i = 0; i < fields.length; i++) {
			idx[i] = meta.getFieldIndex(fields[i]);
			fs[i] = meta.getField(idx[i]);
		}
		RowMeta out = new RowMeta(fs);
		DataSet ds = new RowsDataSet("select", out, () -> Iterators.transform(this, r -> {
			Object[] v = new Object[idx.length];
			for (int i = 0; i < idx.length; i++) {
				v[i] = r.get(idx[i]);
			}
			return new ArrayRow(out, v);
		}), this);
		return distinct ? ds.distinct() : ds;
	}

	@Override
	public DataSet distinct() {
		return new RowsDataSet("distinct", getRowMeta(), () -> {
			Set<List<Object>> seen = new HashSet<>();
			return Iterators.filter(this, r -> seen.add(Arrays.asList(values(r))));
		}, this);
	}

	@Override
	public DataSet orderBy(String[] fields) {
		RowMeta meta = getRowMeta();
		Comparator<Row> cmp = (a, b) -> 0;
		for (String f : fields) {
			if (f == null || f.trim().isEmpty()) {
				continue;
			}
			String s = f.trim();
			String last = s.substring(s.lastIndexOf(' ') + 1).toLowerCase(Locale.ENGLISH);
			boolean desc = last.equals("desc");
			if (desc || last.equals("asc")) {
				s = s.substring(0, s.lastIndexOf(' '));
			}
			int i = meta.getFieldIndex(s);
			Comparator<Row> c = (a, b) -> compare(a.get(i), b.get(i));
			cmp = cmp.thenComparing(desc ? c.reversed() : c);
		}
		Comparator<Row> order = cmp;
		return new RowsDataSet("orderBy", meta, () -> {
			List<Row> list = Lists.newArrayList((Iterator<Row>) this);
			list.sort(order);
			return list.iterator();
		}, this);
	}

	/** Nulls sort last, as on the database; numbers of different types compare by value. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? 1 : -1;
		}
		if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	@Override
	public DataSet union(DataSet other) {
		DataSet ds = new RowsDataSet("union", getRowMeta(), () -> Iterators.concat(this, other), this);
		ds.addListener(other::close);
		return ds;
	}

	@Override
	public HashTable toHashTable(String keyField) {
		int k = getRowMeta().getFieldIndex(keyField);
		Map<Object, Row> map = new HashMap<>();
		while (hasNext()) {
			Row r = next();
			if (r.get(k) != null) {
				map.putIfAbsent(MemHashTable.key(r.get(k)), r);
			}
		}
		close();
		return new MemHashTable(getRowMeta(), keyField, map);
	}

	@Override
	public HashJoinDataSet hashJoin(HashTable table, String leftField, String[] rightFields, boolean outer) {
		return new HashJoinDataSet(this).addHashTable(table, leftField, rightFields, outer);
	}

	static Object[] values(Row r) {
		Object[] v = new Object[r.size()];
		for (int i = 0; i < v.length; i++) {
			v[i] = r.get(i);
		}
		return v;
	}
}
