/*
 * Base state attached to a data entity: subclasses supply dirty tracking, while this class keeps
 * the loaded-from-database flag, a primary-key snapshot set, a removed-items flag, business-change
 * bits and per-entry paging info. The business-change BitSet uses bit 0 for the push-change flag
 * and bits from 1 upward for property ordinals, so isBizChanged ignores bit 0 while isChanged
 * counts it. Marking the entity as loaded from the database resets the dirty state, the
 * removed-items flag and every change bit. Paging info is kept per entry name in a map that the
 * first setter creates.
 */
package kd.bos.dataentity.entity;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

@KSObject
@SdkPublic
public abstract class DataEntityState implements Serializable
{
	private static final long serialVersionUID = 3109603972951301325L;
	private PkSnapshotSet _pkSnapshotSet;
	private boolean _fromDatabase;
	private Map<String, EntryInfo> entryInfos;


	protected DataEntityState()
	{
	}

	@KSMethod
	public abstract  void setPropertyChanged(PropertyChangeEvent args);

	@KSMethod
	public abstract  boolean getDataEntityDirty();

	@KSMethod
	public abstract  List<IDataEntityProperty>  GetDirtyProperties();
	@KSMethod
	public abstract  List<IDataEntityProperty>  GetDirtyProperties(boolean onlyDbIgnore);

	@KSMethod
	public abstract  long[] getDirtyFlags();
	@KSMethod
	public abstract  void setDirtyFlags(long[] value);

	@KSMethod
	public abstract  void setDirty(boolean value);
	
	/**
	 * Does nothing here; it is not final, so a subclass can give it per-property behaviour.
	 */
	public void setDirty(ISimpleProperty prop, boolean newValue) {	}



	/**
	 * 实体主键哈希快照集对象,仅装载状态启用此功能，并且必须是在主键标识未重设的情况下，否则无效。
	 * 其主要用途在实体保存时，如果实体已经发生过变化，需要与数据库该比对实体来对比时识别实体。
	 */
	public final PkSnapshotSet getPkSnapshotSet()
	{
		return this._pkSnapshotSet;
	}
	@KSMethod
	public final void setPkSnapshotSet(PkSnapshotSet value)
	{
		this._pkSnapshotSet = value;
	}


	/**
	 * 获取装载标识,表示实体是否以由数据库装载
	 * */
	@KSMethod
	public final boolean getFromDatabase()
	{
		return this._fromDatabase;
	}
	@KSMethod
	public final void setFromDatabase(boolean value)
	{
		this._fromDatabase = value;
		//重设装载标识，需要同步修改状态
		if (this._fromDatabase)
		{
			// Only a true value clears state; setting false leaves dirty flags, removed items and
			// change bits as they were.
			this.setDirty(false);
			this.setRemovedItems(false);

			// length() is one past the highest set bit, so this loop clears every set bit,
			// including the push flag at index 0.
			for(int i = 0; i < _bizChanged.length(); i++){
				_bizChanged.set(i, false);
			}
		}
	}
	
	/**
	 * 设置装载标识,表示实体是否以由数据库装载
	 */
	@KSMethod
	public final void setFromDatabase(boolean value, boolean clearDirty)
	{
		this._fromDatabase = value;		
		if (clearDirty)
		{
			// Calls the one-argument overload, which sets the field again and clears state only
			// when value is true, so setFromDatabase(false, true) clears nothing.
			this.setFromDatabase(value);//会自动清除脏标
		}		
	}

	public Iterable<IDataEntityProperty> getBizChangedProperties() {
		return new ArrayList<>();
	}

	protected BitSet _bizChanged = new BitSet();

	@KSMethod
	public final boolean isBizChanged()
	{
		boolean changed = false;
		// Starts at 1 to skip the push flag; with only bit 0 set, length() is 1, the loop never
		// runs and the result is false.
		for(int i = 1; i < _bizChanged.length(); i++){
			changed = _bizChanged.get(i) || changed;
			if(changed){
				break;
			}
		}
		return changed;
	}

	@KSMethod
	public final void setBizChanged(boolean value)
	{
		if (value) {
			// Setting marks only bit 1; clearing walks every bit from 1 upward and leaves the push
			// flag untouched.
			_bizChanged.set(1, true);
		} else {
			for(int i = 1; i < _bizChanged.length(); i++){
				_bizChanged.set(i, false);
			}
		}
	}

	@KSMethod
	public final void setBizChanged(int propOrdinal, boolean value)
	{
		// Ordinal 0 and negative values are ignored, so the push flag can be changed only through
		// setPushChanged.
		if (propOrdinal > 0)
		{
			_bizChanged.set(propOrdinal, value);
		}
	}

	public final boolean isPushChanged()
	{
		return 	_bizChanged.get(0);
	}

	@KSMethod
	public final void setPushChanged(boolean value)
	{
		_bizChanged.set(0,value);
	}

	public final long[] getBizChangeFlags() {
		// Each long holds 64 bits, lowest bit first: bits 0 and 3 set give {9}, and
		// setBizChangeFlags rebuilds the set from such an array.
		return _bizChanged.toLongArray();
	}
	@KSMethod
	public final void setBizChangeFlags(long[] values) {
		_bizChanged = BitSet.valueOf(values);
	}


	public final boolean isChanged()
	{
		boolean changed = false;
		// Same scan as isBizChanged but from index 0, so a push change alone makes this true.
		for(int i = 0; i < _bizChanged.length(); i++){
			changed = _bizChanged.get(i) || changed;
			if(changed){
				break;
			}
		}
		return changed;
	}

	private Boolean removedItems = false;
	
	@KSMethod
	public void setRemovedItems(Boolean removedItems) {
		this.removedItems = removedItems;
	}
	
	@KSMethod
	public Boolean getRemovedItems() {
		return removedItems;
	}

//===============分页相关==============
	public Map<String, EntryInfo> getEntryInfos() {
		return entryInfos;
	}

	public void setEntryInfos(Map<String, EntryInfo> entryInfos) {
		this.entryInfos = entryInfos;
	}

	public void setEntryStartRowIndex(String entryName, int startRowIndex) {
		if (entryInfos == null) {
			entryInfos = new HashMap<>();
		}
		// Missing entries are created on demand, so setting the start row, page size or row count
		// for a new name registers that name.
		EntryInfo entryInfo = entryInfos.get(entryName);
		if (entryInfo == null) {
			entryInfo = new EntryInfo();
			entryInfos.put(entryName, entryInfo);
		}
		entryInfo.setStartRowIndex(startRowIndex);
	}
	public int getEntryStartRowIndex(String entryName) {
		if (entryInfos == null) {
			// Absent info reads as start row 0, whereas page size and row count read as null.
			return 0;
		}
		EntryInfo entryInfo = entryInfos.get(entryName);
		if (entryInfo == null) {
			return 0;
		}
		return entryInfo.getStartRowIndex();
	}
	public void setEntryPageSize(String entryName, int pageSize) {
		if (entryInfos == null) {
			entryInfos = new HashMap<>();
		}
		EntryInfo entryInfo = entryInfos.get(entryName);
		if (entryInfo == null) {
			entryInfo = new EntryInfo();
			entryInfos.put(entryName, entryInfo);
		}
		entryInfo.setPageSize(pageSize);
	}
	Integer getEntryPageSize(String entryName) {
		if (entryInfos == null) {
			return null;
		}
		EntryInfo entryInfo = entryInfos.get(entryName);
		if (entryInfo == null) {
			return null;
		}
		return entryInfo.getPageSize();
	}

	public void setEntryRowCount(String entryName, int rowCount) {
		if (entryInfos == null) {
			entryInfos = new HashMap<>();
		}
		EntryInfo entryInfo = entryInfos.get(entryName);
		if (entryInfo == null) {
			entryInfo = new EntryInfo();
			entryInfos.put(entryName, entryInfo);
		}
		entryInfo.setRowCount(rowCount);
	}
	public Integer getEntryRowCount(String entryName) {
		if (entryInfos == null) {
			return null;
		}
		EntryInfo entryInfo = entryInfos.get(entryName);
		if (entryInfo == null) {
			return null;
		}
		return entryInfo.getRowCount();
	}
	public EntryInfo getEntryInfo(String entryName) {
		if (entryInfos == null) {
			return null;
		}
		return entryInfos.get(entryName);
	}

	public boolean isSplitPage() {
		if(getEntryInfos() == null){
			return false;
		}
		for(Map.Entry<String,EntryInfo> entry:getEntryInfos().entrySet()){
			// An entry counts only when its row count is set and exceeds its page size: 120 rows
			// with a page size of 50 means split paging.
			if(entry.getValue().getRowCount()!=null && entry.getValue().getRowCount() > entry.getValue().getPageSize()){
				return true;
			}
		}
		return false;
	}
//===============分页相关 end==============
}
