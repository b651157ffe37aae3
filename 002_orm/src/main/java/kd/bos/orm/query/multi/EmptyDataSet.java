/*
 * Both factories derive the row meta from the select fields through createRowMeta and feed an
 * empty iterator to the data set of the given algo key, so callers get the columns a real run
 * would have but no rows; the peeking variant wraps that empty set.
 */
package kd.bos.orm.query.multi;

import java.util.Collections;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DataSetDataType;
import kd.bos.db.PeekingDataSet;

/**
 * The result of a query that need not run: no rows, the columns of its select fields.
 */
public final class EmptyDataSet {

	private EmptyDataSet() {
	}

	public static DataSet createEmptyDataSet(String algoKey, PropertyField[] selectFields) {
		return Algo.create(algoKey).createDataSet(Collections.emptyIterator(), createRowMeta(selectFields));
	}

	public static PeekingDataSet createEmptyPeekingDataSet(String algoKey, PropertyField[] selectFields) {
		RowMeta rowMeta = createRowMeta(selectFields);
		// The one rowMeta goes to both the inner data set and the wrapper, so their columns match;
		// the empty list means no rows are peeked.
		return new PeekingDataSet(algoKey, Collections.emptyList(),
				Algo.create(algoKey).createDataSet(Collections.emptyIterator(), rowMeta), rowMeta);
	}

	/**
	 * As MultiQuery.genRowMeta: a reference is typed by its entity's primary key.
	 */
	private static RowMeta createRowMeta(PropertyField[] selectFields) {
		Field[] fs = new Field[selectFields.length];
		for (int i = 0; i < fs.length; i++) {
			IDataEntityProperty dp = selectFields[i].getPeropertyType();
			if (dp instanceof IComplexProperty) {
				dp = ((IComplexProperty) dp).getComplexType().getPrimaryKey();
			}
			// A field with no property gets UnknownType rather than failing.
			DataType dt = dp == null ? DateType.UnknownType : DataSetDataType.getDataType(dp.getPropertyType());
			// Columns keep the order and aliases of the select fields.
			fs[i] = new Field(selectFields[i].getAlias(), dt);
		}
		return new RowMeta(fs);
	}
}
