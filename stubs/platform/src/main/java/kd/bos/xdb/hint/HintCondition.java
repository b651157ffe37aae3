// Stand-in for the sharding engine's hint condition: a field, a kind and a value.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {
	private final String field;
	private final FilterType filterType;
	private final Object value;

	public HintCondition(String field, FilterType filterType, Object value) {
		this.field = field;
		this.filterType = filterType;
		this.value = value;
	}

	public String getField() {
		return field;
	}

	public FilterType getFilterType() {
		return filterType;
	}

	public Object getValue() {
		return value;
	}
}
