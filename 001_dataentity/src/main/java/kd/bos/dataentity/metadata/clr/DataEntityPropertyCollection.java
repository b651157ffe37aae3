/*
 * Holds an entity type's properties in iteration order, keyed by property name through getItemKey;
 * the constructor flag tells the keyed base whether names ignore case. The typed getters return
 * only properties implementing the given interface, optionally leaving out those the database
 * ignores; DataEntityTypeMap passes true to build its columns. Each getter call builds a new list,
 * so changing that list leaves the collection as it was.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.collections.KeyedCollectionBase;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.sdk.annotation.SdkPublic;

/**
 * The properties of an entity type, in ordinal order and keyed by name. Adding a property does not
 * change its parent.
 */
@SdkPublic
public class DataEntityPropertyCollection extends KeyedCollectionBase<String, IDataEntityProperty>
		implements IDataEntityPropertyCollection {

	private static final long serialVersionUID = -3012841203413360591L;

	/**
	 * Set only by the three-argument constructor; it stays null after the no-argument one.
	 */
	protected IDataEntityType owner;

	public DataEntityPropertyCollection() {
		super();
	}

	public DataEntityPropertyCollection(List<IDataEntityProperty> list, IDataEntityType owner, boolean caseInsensitive) {
		super(list, caseInsensitive);
		this.owner = owner;
	}

	public IDataEntityType getParent() {
		return owner;
	}

	@Override
	protected String getItemKey(IDataEntityProperty item) {
		return item.getName();
	}

	public boolean tryGetValue(String name, RefObject<IDataEntityProperty> property) {
		// The holder is always written, so it holds null when the name is not found.
		property.argvalue = get(name);
		return property.argvalue != null;
	}

	/**
	 * @param onlyDbProperty true to leave out properties ignored by the database
	 */
	public List<ISimpleProperty> getSimpleProperties(boolean onlyDbProperty) {
		return filter(ISimpleProperty.class, onlyDbProperty);
	}

	public List<IComplexProperty> getComplexProperties(boolean onlyDbProperty) {
		return filter(IComplexProperty.class, onlyDbProperty);
	}

	public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
		return filter(ICollectionProperty.class, onlyDbProperty);
	}

	/**
	 * Keeps iteration order; a property implementing several of the interfaces shows up in each
	 * matching list.
	 */
	private <T> List<T> filter(Class<T> cls, boolean onlyDbProperty) {
		List<T> list = new ArrayList<>();
		for (IDataEntityProperty p : this) {
			// With onlyDbProperty false every match is kept; with true, a match whose isDbIgnore
			// is true is dropped.
			if (cls.isInstance(p) && !(onlyDbProperty && p.isDbIgnore())) {
				list.add(cls.cast(p));
			}
		}
		return list;
	}
}
