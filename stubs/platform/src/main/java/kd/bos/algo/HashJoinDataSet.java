// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): joins a data set with hash tables, inner or left outer.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.google.common.collect.Iterators;

import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ArrayRow;
import kd.bos.algo.dataset.RowsDataSet;

public class HashJoinDataSet {

	private final AbstractDataSet left;
	private final List<Join> joins = new ArrayList<>();
	private String[] leftFields;

	private static final class Join {
		HashTable table;
		int leftIndex;
		int[] rightIndexes;
		boolean outer;
	}

	public HashJoinDataSet(AbstractDataSet left) {
		this.left = left;
	}

	/** Adds the right fields of the row whose key equals the left field; without a match, outer keeps the row with nulls and inner drops it. */
	public HashJoinDataSet addHashTable(HashTable table, String leftField, String[] rightFields, boolean outer) {
		Join j = new Join();
		j.table = table;
		j.leftIndex = left.getRowMeta().getFieldIndex(leftField);
		j.rightIndexes = new int[rightFields.length];
		for (int i = 0; i < rightFields.length; i++) {
			j.rightIndexes[i] = table.getRowMeta().getFieldIndex(rightFields[i]);
		}
		j.outer = outer;
		joins.add(j);
		return this;
	}

	/** The left fields that come first in the result, followed by each table's right fields. */
	public HashJoinDataSet selectLeftFields(String[] fields) {
		this.leftFields = fields;
		return this;
	}

	public DataSet finish() {
		RowMeta lm = left.getRowMeta();
		String[] lf = leftFields == null ? lm.getFieldNames() : leftFields;
		int[] li = new int[lf.length];
		List<Field> fields = new ArrayList<>();
		for (int i = 0; i < lf.length; i++) {
			li[i] = lm.getFieldIndex(lf[i]);
			fields.add(lm.getField(li[i]));
		}
		for (Join j : joins) {
			for (int r : j.rightIndexes) {
				Field f = j.table.getRowMeta().getField(r);
				fields.add(j.outer ? new Field(f.getAlias(), f.getDataType(), true) : f);
			}
		}
		RowMeta out = new RowMeta(fields.toArray(new Field[0]));
		DataSet ds = new RowsDataSet("hashJoin", out, () -> Iterators.filter(Iterators.transform(left, row -> {
			Object[] v = new Object[out.getFieldCount()];
			int n = 0;
			for (int i : li) {
				v[n++] = row.get(i);
			}
			for (Join j : joins) {
				Row match = j.table.lookup(row.get(j.leftIndex));
				if (match == null && !j.outer) {
					return null;
				}
				for (int r : j.rightIndexes) {
					v[n++] = match == null ? null : match.get(r);
				}
			}
			return new ArrayRow(out, v);
		}), Objects::nonNull), left);
		ds.addListener(() -> joins.forEach(j -> j.table.close()));
		return ds;
	}
}
