// Stand-in for the platform's mapping from Java value classes to DataSet column types.
package kd.bos.db;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.DataType;

public class DataSetDataType {
	public static DataType getDataType(Class<?> c) {
		if (c == int.class || c == Integer.class || c == short.class || c == Short.class || c == byte.class || c == Byte.class) {
			return DataType.IntegerType;
		} else if (c == long.class || c == Long.class) {
			return DataType.LongType;
		} else if (c == BigDecimal.class || c == BigInteger.class) {
			return DataType.BigDecimalType;
		} else if (c == double.class || c == Double.class || c == float.class || c == Float.class) {
			return DataType.DoubleType;
		} else if (c == boolean.class || c == Boolean.class) {
			return DataType.BooleanType;
		} else if (c == String.class || c == char.class || c == Character.class) {
			return DataType.StringType;
		} else if (c == Timestamp.class) {
			return DataType.TimestampType;
		} else if (c != null && Date.class.isAssignableFrom(c)) {
			return DataType.DateType;
		} else if (c == byte[].class) {
			return DataType.BinaryType;
		}
		return DataType.UnknownType;
	}
}
