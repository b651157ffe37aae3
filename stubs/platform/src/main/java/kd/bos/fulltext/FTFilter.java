// Stand-in for the full-text service's filter: property LIKE value, ORed with further filters.
package kd.bos.fulltext;

import java.util.ArrayList;
import java.util.List;

public class FTFilter {
	private final String property;
	private final FTValue value;
	private final List<FTFilter> ors = new ArrayList<>();

	public FTFilter(String property, FTCompare compare, FTValue value) {
		this.property = property;
		this.value = value;
	}

	public FTFilter or(FTFilter filter) {
		ors.add(filter);
		return this;
	}

	public String getProperty() {
		return property;
	}

	public FTValue getValue() {
		return value;
	}

	public List<FTFilter> getOrs() {
		return ors;
	}
}
