/*
 * Holds the ordered properties of an entity type and keeps each added property's parent link and
 * ordinal in step with the list. Each mutating override first runs the owning type's modifiability
 * check when there is an owner, then delegates to the base list. Only add(property) also assigns
 * the parent and the ordinal.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
@KSObject
public class DynamicPropertyCollection extends DataEntityPropertyCollection implements Serializable {
	
	
    private static final long serialVersionUID = 4119995315629584161L;
    
	public DynamicPropertyCollection() {
		super();
	}
	public DynamicPropertyCollection(List<IDataEntityProperty> list,IDataEntityType owner) {
		super(list, owner,true);
	}
	
	@Override
	public boolean add(IDataEntityProperty property) {
		// Casts, so only DynamicProperty instances are accepted. With an owner, the property is
		// re-parented to it; without one, the collection adopts the property's own parent as
		// owner.
		DynamicProperty prop = (DynamicProperty) property;
	
		if(this.getParent() != null){
			getParent().checkUnmodifiable();
			prop.setParent(getParent());
		}else{
			owner = property.getParent();
		}
		
		// The property's parent, possibly just assigned above, must also pass its modifiability
		// check.
		IDataEntityType srcOwner = property.getParent();
		if (srcOwner != null) {
			srcOwner.checkUnmodifiable();
		}

		// The ordinal is the index the property is about to take; for example, adding to a list of
		// size 2 gives ordinal 2.
		prop._ordinal = size();
		return super.add(property);
	}
	@Override
	public boolean remove(Object element) {
		if(getParent() != null){
			getParent().checkUnmodifiable();
		}
		return super.remove(element);
	}
	@Override
	public IDataEntityProperty remove(int index) {
		if(getParent() != null){
			getParent().checkUnmodifiable();
		}
		return super.remove(index);
	}
	@Override
	public void add(int index, IDataEntityProperty element) {
		if(getParent() != null){
			getParent().checkUnmodifiable();
		}
		super.add(index, element);
	}
	@Override
	public boolean addAll(Collection<? extends IDataEntityProperty> c) {
		if(getParent() != null){
			getParent().checkUnmodifiable();
		}
		return super.addAll(c);
	}
	@Override
	public boolean addAll(int index, Collection<? extends IDataEntityProperty> c) {
		if(getParent() != null){
			getParent().checkUnmodifiable();
		}
		return super.addAll(index, c);
	}
	@Override
	protected void removeRange(int fromIndex, int toIndex) {
		if(getParent() != null){
			getParent().checkUnmodifiable();
		}
		super.removeRange(fromIndex, toIndex);
	}
	@Override
	public boolean removeAll(Collection<?> c) {
		if(getParent() != null){
			getParent().checkUnmodifiable();
		}
		return super.removeAll(c);
	}
	@Override
	public boolean removeIf(Predicate<? super IDataEntityProperty> filter) {
		if(getParent() != null){
			getParent().checkUnmodifiable();
		}
		return super.removeIf(filter);
	}
}
