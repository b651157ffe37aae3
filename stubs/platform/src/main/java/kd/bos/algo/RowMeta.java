// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): the columns of a DataSet; names match ignoring case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps each field alias, lower-cased, to its position, keeping the first position on duplicates;
 * lookups trim the name and throw IllegalArgumentException unless null is asked for.
 */
public class RowMeta {

	private final Field[] fields;
	private final Map<String, Integer> index = new HashMap<>();

	public RowMeta(Field[] fields) {
		this.fields = fields;
		for (int i = 0; i < fields.length; i++) {
			index.putIfAbsent(fields[i].getAlias().toLowerCase(Locale.ENGLISH), i);
		}
	}

	public int getFieldCount() {
		return fields.length;
	}

	public Field getField(int i) {
		return fields[i];
	}

	public Field getField(String name) {
		return getField(name, true);
	}

	/** With failOnMissing false an unknown name gives null. */
	public Field getField(String name, boolean failOnMissing) {
		int i = getFieldIndex(name, failOnMissing);
		return i < 0 ? null : fields[i];
	}

	public int getFieldIndex(String name) {
		return getFieldIndex(name, true);
	}

	private int getFieldIndex(String name, boolean failOnMissing) {
		Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ENGLISH));
		if (i == null && failOnMissing) {
			throw new IllegalArgumentException("Field not found: " + name + " in " + String.join(",", getFieldNames()));
		}
		return i == null ? -1 : i;
	}

	public String getFieldName(int i) {
		return fields[i].getAlias();
	}

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = fields[i].getAlias();
		}
		return names;
	}

	public Field[] getFields() {
		return fields.clone();
	}
}
