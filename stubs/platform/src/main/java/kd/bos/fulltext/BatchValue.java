// Stand-in for the full-text service's document: an id and its property values.
package kd.bos.fulltext;

public class BatchValue {
	private final Object id;
	private final PropertyValue[] values;

	public BatchValue(Object id, PropertyValue[] values) {
		this.id = id;
		this.values = values;
	}

	public Object getId() {
		return id;
	}

	public PropertyValue[] getValues() {
		return values;
	}
}
