// Stand-in for the metadata layer's sub-entry entity type: the type of entry rows nested in an entry row.
package kd.bos.entity;

public class SubEntryType extends EntryType {
	private static final long serialVersionUID = 1L;

	public SubEntryType(String name) {
		super(name);
	}
}
