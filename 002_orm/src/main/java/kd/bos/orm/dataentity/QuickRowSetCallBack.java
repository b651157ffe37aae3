/*
 * Turns each result set row into a QuickRow whose Values array holds one value per schema column,
 * in schema order. The constructor builds one converter per column, pairing the column with the
 * field reader for its value type. handle then reads result column i with converter i-1, so the
 * query's select list must match the schema columns in count and order. SQL failures are rethrown
 * as KDException.
 */
package kd.bos.orm.dataentity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.ResultSetHandler;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datamanager.QuickRow;

public class QuickRowSetCallBack implements ResultSetHandler<List<QuickRow>> {

	private ConverterPair[] converters;

	public QuickRowSetCallBack(DbMetadataTable tableSchema) {
		this.converters = this.getConverters(tableSchema);
	}

	@Override
	public List<QuickRow> handle(ResultSet rs) throws SQLException {
		List<QuickRow> rows = new ArrayList<QuickRow>();
		try {
			// The count comes from the schema, not from the result set metadata, so result columns
			// beyond it are never read.
			int columnCount = this.converters.length;
			while (rs.next()) {
				QuickRow row = new QuickRow();
				row.Values = new Object[columnCount];
				// JDBC columns are 1-based and the array is 0-based, hence the i - 1 index.
				for (int i = 1; i <= columnCount; i++) {
					row.Values[i - 1] = this.converters[i - 1].get(rs, i);
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
		}
	}

	private ConverterPair[] getConverters(DbMetadataTable tableSchema) {
		ConverterPair[] pairs = new ConverterPair[tableSchema.getColumns().size()];
		int i = 0;
		ConverterPair pair;
		for (DbMetadataColumn column : tableSchema.getColumns()) {
			pair = new ConverterPair();
			pair.column = column;
			pair.fieldReader = FieldReaders.get(column.getClrType());
			pairs[i] = pair;
			i++;
		}
		return pairs;
	}

	private static final class ConverterPair {
		private DbMetadataColumn column;
		private IFieldReader fieldReader;

		public Object get(ResultSet rs, int colIndex) {
			try {
				// Encrypted columns are read exactly like plain ones, then the string form of the
				// value is decoded; a null value is returned as null without decoding.
				if (this.column.getEncrypt()) {
					Object value;
					// Nullable columns use the reader overload that takes the whole column; the
					// others use the overload that takes only the database type.
					if (this.column.getEnableNull()) {
						value = this.fieldReader.get(rs, this.column, colIndex);
					} else {
						value = this.fieldReader.get(rs, this.column.getDbType(), colIndex);
					}
					return (value == null) ? null : Encrypters.decode(String.valueOf(value));
				} else {
					if (this.column.getEnableNull()) {
						return this.fieldReader.get(rs, this.column, colIndex);
					} else {
						return this.fieldReader.get(rs, this.column.getDbType(), colIndex);
					}
				}
			} catch (SQLException e) {
				// The message carries the column name, so a conversion failure can be traced to
				// its field.
				throw new KDException(e, BosErrorCode.sQL, BosRes.get("bos-ormengine",
						"QuickRowSetCallBack_0", "Error:字段值类型转换错误,字段名:{0},{1}", this.column.getName(), e.getMessage()));
			}
		}
	}
}
