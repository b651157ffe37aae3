// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): reads the current JDBC row into a Row, by position.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public final class RowFactory {

	private RowFactory() {
	}

	/** Column i+1 of the result set becomes field i; numbers and booleans take the field's Java type. */
	public static Row createRow(RowMeta rowMeta, ResultSet rs) throws SQLException {
		Object[] values = new Object[rowMeta.getFieldCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = convert(rs.getObject(i + 1), rowMeta.getField(i).getDataType());
		}
		return new ArrayRow(rowMeta, values);
	}

	static Object convert(Object v, DataType t) {
		if (v instanceof Number) {
			Number n = (Number) v;
			Class<?> c = t.getJavaType();
			if (c == Long.class) return n.longValue();
			if (c == Integer.class) return n.intValue();
			if (c == Double.class) return n.doubleValue();
			if (c == BigDecimal.class && !(v instanceof BigDecimal)) return new BigDecimal(n.toString());
			if (c == Boolean.class) return n.intValue() != 0;
		}
		return v;
	}
}
