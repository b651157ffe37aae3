/*
 * One row waiting to be saved. It holds its key values (oid, parent oid, version, locale), the
 * dirty column values to write, and the output values to read back after the write.
 * SaveDataTable.analyseRows sets the row's operation, adds the oid and parent column to dirty
 * values for inserts, and then calls RebuildOutputValues to narrow the outputs to what that
 * operation produces.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.AutoSync;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.RowOperateType;

public final class SaveRow implements ISaveMetaRow {
	public SaveRow() {
		// Starts as Unknow with empty, non-null lists, so analyseRows can check the size of the
		// dirty values and add to them without any null checks.
		setOperate(RowOperateType.Unknow);
		setDirtyValues(new ArrayList<IColumnValuePair>());
		setOutputValues(new ArrayList<IColumnValuePair>());
	}

	private RowOperateType privateOperate;
	public RowOperateType getOperate() {
		return privateOperate;
	}
	public void setOperate(RowOperateType value) {
		privateOperate = value;
	}

	private java.util.List<IColumnValuePair> privateDirtyValues;
	public java.util.List<IColumnValuePair> getDirtyValues() {
		return privateDirtyValues;
	}
	public void setDirtyValues(java.util.List<IColumnValuePair> value) {
		privateDirtyValues = value;
	}

	private java.util.List<IColumnValuePair> privateOutputValues;
	public java.util.List<IColumnValuePair> getOutputValues() {
		return privateOutputValues;
	}
	public void setOutputValues(java.util.List<IColumnValuePair> value) {
		privateOutputValues = value;
	}

	private IColumnValuePair locale;
	public IColumnValuePair getLocale() {
		return locale;
	}
	public void setLocale(IColumnValuePair value) {
		locale = value;
	}
	private IColumnValuePair privateOid;
	public IColumnValuePair getOid() {
		return privateOid;
	}
	public void setOid(IColumnValuePair value) {
		privateOid = value;
	}

	private IColumnValuePair privateParentOid;
	public IColumnValuePair getParentOid() {
		return privateParentOid;
	}
	public void setParentOid(IColumnValuePair value) {
		privateParentOid = value;
	}

	private IColumnValuePair privateVersion;
	
	public IColumnValuePair getVersion() {
		return privateVersion;
	}
	public void setVersion(IColumnValuePair value) {
		privateVersion = value;
	}

	/**
	 * Filters the output values by the current operation, so setOperate must be called first.
	 * Update keeps OnUpdate auto-sync columns other than the oid column. Insert keeps OnInsert
	 * columns. Any other operation leaves an empty list. A null list is left as it is.
	 */
	public void RebuildOutputValues() {
		List<IColumnValuePair> oldList = getOutputValues();
		if(oldList != null) {
			ArrayList<IColumnValuePair> newList = new ArrayList<IColumnValuePair>(oldList.size());
			if(getOperate() == RowOperateType.Update) {
				for(IColumnValuePair item : oldList)
					if(item.getColumn().getAutoSync() == AutoSync.OnUpdate 
							&& !item.getColumn().getName().equals(getOid().getColumn().getName()))
						newList.add(item);
			} else if(getOperate() == RowOperateType.Insert) {
				for(IColumnValuePair item : oldList)
					if(item.getColumn().getAutoSync() == AutoSync.OnInsert)
						newList.add(item);
			}
			// A new list replaces the old one, so any earlier reference to the old list still
			// holds all the original items.
			setOutputValues(newList);
		}
	}
}
