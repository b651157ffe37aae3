// Stand-in for the platform's query description: the RowMeta that names and types a result's columns by position, and per-column converters.
package kd.bos.db;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class QueryMeta {
	public interface Converter {
		Object convert(Object value);
	}

	private RowMeta rowMeta;
	private final Map<Field, Converter> transFunctions = new HashMap<>();

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public void setRowMeta(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	public void setTransFunction(Field field, Converter converter) {
		transFunctions.put(field, converter);
	}

	public Converter getTransFunction(Field field) {
		return transFunctions.get(field);
	}
}
