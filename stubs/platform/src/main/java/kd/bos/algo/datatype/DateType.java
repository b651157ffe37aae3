// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): the date and timestamp column types.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {

	public DateType(String name, Class<?> javaType) {
		super(name, javaType);
	}
}
