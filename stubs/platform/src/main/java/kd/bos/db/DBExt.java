// Stand-in for the platform's extended queries: results named and typed by position from a QueryMeta, with its converters applied.
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.xdb.merge.resultset.ObjectConverter;

public class DBExt {
	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params, QueryMeta meta) {
		List<Object[]> rows = DB.query(route, sql, params, rs -> read(rs, meta));
		return Algo.create(algoKey).createDataSet(rows.iterator(), meta.getRowMeta());
	}

	/** The first peekingSize rows are held apart; the rest form the remaining data set. */
	public static PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute route, String sql, Object[] params, int peekingSize,
			QueryMeta meta) {
		List<Object[]> rows = DB.query(route, sql, params, rs -> read(rs, meta));
		int n = Math.min(peekingSize, rows.size());
		RowMeta rowMeta = meta.getRowMeta();
		return new PeekingDataSet(algoKey, new ArrayList<>(rows.subList(0, n)),
				Algo.create(algoKey).createDataSet(rows.subList(n, rows.size()).iterator(), rowMeta), rowMeta);
	}

	private static List<Object[]> read(ResultSet rs, QueryMeta meta) throws SQLException {
		Field[] fields = meta.getRowMeta().getFields();
		QueryMeta.Converter[] converters = new QueryMeta.Converter[fields.length];
		for (int i = 0; i < fields.length; i++) {
			converters[i] = meta.getTransFunction(fields[i]);
		}
		List<Object[]> rows = DB.readRows(rs, fields.length);
		for (Object[] row : rows) {
			for (int i = 0; i < fields.length; i++) {
				Object v = converters[i] == null ? row[i] : converters[i].convert(row[i]);
				row[i] = ObjectConverter.convert(v, fields[i].getDataType().getJavaType());
			}
		}
		return rows;
	}
}
