/*
 * Reads a two-column result into a map from the column 1 key to the column 2 count. When column 1
 * reports BigDecimal, keys are read as long so they become Long; otherwise keys keep their JDBC
 * object type. A repeated key keeps its last count.
 */
package kd.bos.orm.dataentity;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.ResultSetHandler;

public class RowCountSetCallBack implements ResultSetHandler<Map<Object, Integer>> {

		@Override
		public Map<Object, Integer> handle(ResultSet rs) throws Exception {
			Map<Object, Integer> rowCount = new HashMap<Object, Integer>();
			if (BigDecimal.class.getName().equals(rs.getMetaData().getColumnClassName(1))) {
				while (rs.next()) {
					rowCount.put(rs.getLong(1), rs.getInt(2));
				}
			} else {
				while (rs.next()) {
					rowCount.put(rs.getObject(1), rs.getInt(2));
				}
			}
			return rowCount;
		}
}
