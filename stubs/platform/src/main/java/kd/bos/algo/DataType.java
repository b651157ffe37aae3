// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): the column types of a RowMeta.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

public class DataType {

	public static final DataType UnknownType = new DataType("Unknown", Object.class);
	public static final DataType NullType = new DataType("Null", Object.class);
	public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
	public static final DataType IntegerType = new DataType("Integer", Integer.class);
	public static final DataType LongType = new DataType("Long", Long.class);
	public static final DataType DoubleType = new DataType("Double", Double.class);
	public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
	public static final DataType StringType = new DataType("String", String.class);
	public static final DataType BinaryType = new DataType("Binary", byte[].class);
	public static final kd.bos.algo.datatype.DateType DateType = new kd.bos.algo.datatype.DateType("Date", Date.class);
	public static final kd.bos.algo.datatype.DateType TimestampType = new kd.bos.algo.datatype.DateType("Timestamp", Timestamp.class);

	private final String name;
	private final Class<?> javaType;

	protected DataType(String name, Class<?> javaType) {
		this.name = name;
		this.javaType = javaType;
	}

	/** A type named as written in SQL (e.g. a CAST target); its Java type is guessed from the name. */
	public static DataType ofSqlName(String sqlName) {
		String n = sqlName.toLowerCase(Locale.ENGLISH);
		Class<?> c = n.startsWith("varchar") || n.startsWith("char") || n.startsWith("text") || n.startsWith("nvarchar") ? String.class
				: n.startsWith("bigint") || n.startsWith("long") ? Long.class
				: n.startsWith("int") || n.startsWith("smallint") ? Integer.class
				: n.startsWith("decimal") || n.startsWith("numeric") ? BigDecimal.class
				: n.startsWith("double") || n.startsWith("float") || n.startsWith("real") ? Double.class
				: n.startsWith("bool") ? Boolean.class
				: n.startsWith("date") || n.startsWith("timestamp") ? Date.class : Object.class;
		return new DataType(sqlName, c);
	}

	public String getName() {
		return name;
	}

	public Class<?> getJavaType() {
		return javaType;
	}

	@Override
	public String toString() {
		return name;
	}
}
