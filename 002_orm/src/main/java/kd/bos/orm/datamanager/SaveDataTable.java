/*
 * Holds the rows to save for one database table and compares them with a snapshot of the primary
 * keys already stored. A row whose oid is found in the snapshot becomes an update, or is skipped
 * if it has no dirty values. A row whose oid is not found becomes an insert, and snapshot keys
 * left unmatched become delete rows. analyseRows reorders the snapshot arrays in place, moving
 * matched oids to the front so the unmatched tail is what gets deleted. When setEntryInfo has
 * supplied a map, it also counts the net rows added or removed under each parent key, and
 * getChangeRows reads those counts afterwards.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDeleteMetaRow;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.dataentity.metadata.database.DbMetadataTable;

public final class SaveDataTable implements ISaveDataTable {
	/**
	 * Keyed by parent primary key; while it is null, analyseRows records no change counts.
	 */
	private Map<Object,EntryInfo> mapEntryInfo = null;
	/**
	 * Net change in child rows per parent primary key: +1 for each insert and -1 for each delete.
	 */
	private Map<Object, Integer> changeRowCount = new HashMap<Object, Integer>();

	public SaveDataTable(DbMetadataTable schema, int rowCount) {
		setSchema(schema);
		// The array starts with rowCount empty slots, and analyseRows casts each slot to SaveRow,
		// so every slot must be filled before it runs.
		setSaveRows(new SaveRow[rowCount]);
	}

	public void setEntryInfo(Map<Object,EntryInfo> mapEntryInfo) {
		this.mapEntryInfo = mapEntryInfo;
	}
	public void analyseRows(PkSnapshot pkSnapshot) {
		// Snapshot positions below this index hold oids already matched to a save row; the
		// positions from it to the end are still unmatched.
		int rightNowIndex = 0;
		Object OidLeft = null, OidRight = null,OidTemp=null;
		boolean isFound = false;
		boolean isNullSnapshot = 
				(pkSnapshot==null||pkSnapshot.Oids==null)?true:false;
		// The key type is compared only once, against the first non-null snapshot oid met.
		boolean oidTypeChecked = false;
		for(ISaveMetaRow row : getSaveRows()) {
			SaveRow curRow = (SaveRow)row;

			if(!isNullSnapshot) {
				OidLeft = curRow.getOid() == null ? null : curRow.getOid().getValue();
				isFound = false;

				if(OidLeft != null) {
					// The search starts at rightNowIndex so an oid that is already matched cannot
					// be matched again. For example, rows [5,7] against snapshot [7,9,5] end with
					// the snapshot as [5,7,9], rightNowIndex 2, and 9 to delete.
					for(int j = rightNowIndex; j < pkSnapshot.Oids.length; j ++) {
						OidRight = pkSnapshot.Oids[j];
						//检查数据库oid字段类型和内存中数据类型是否一致，只检查一次
						if(!oidTypeChecked) {
							if(OidRight!=null) {
								oidTypeChecked = true;
								// The classes must be exactly equal, so a Long key against an
								// Integer field fails even when the numbers match.
								if(OidLeft.getClass()!=OidRight.getClass()) {
									throw new ORMDesignException("??????",
											BosRes.get("bos-ormengine", "SaveDataTable_0", "侦测到表{0}所对应的实体与数据库设计不一致的问题，此表主键类型为{1},而实体中类型为{2}。请修正保持一致", new Object[] { getSchema().getName(), OidRight.getClass().getName(),
					                        OidLeft.getClass().getName() }));//$NON-NLS-1$ //$NON-NLS-2$
								}
							}
						}
						//快照中找到相同的OID，将其交换到rightNowIndex位置
						if(OidLeft.equals(OidRight)) {
							OidTemp=pkSnapshot.Oids[rightNowIndex];
							pkSnapshot.Oids[rightNowIndex] = OidRight;
							pkSnapshot.Oids[j]=OidTemp;
							// Opids is swapped along with Oids so that each parent key stays
							// paired with its oid.
							if(pkSnapshot.Opids!=null) {
								Object oprId=pkSnapshot.Opids[j];
								Object OpidTemp=pkSnapshot.Opids[rightNowIndex];
								pkSnapshot.Opids[rightNowIndex] = oprId;
								pkSnapshot.Opids[j]=OpidTemp;
							}
							
							rightNowIndex++;
							isFound = true;
							break;
						}
					}
				}
			}

			if(isFound) {
				// A matched row with nothing dirty is marked None, so nothing is written for it.
				if(curRow.getDirtyValues().size() > 0) {
					curRow.setOperate(RowOperateType.Update);
					curRow.RebuildOutputValues();
				} else {
					curRow.setOperate(RowOperateType.None);
				}
			} else {
				// This also covers rows with a null oid and every row when the snapshot or its
				// Oids is null.
				curRow.setOperate(RowOperateType.Insert);
				// An insert with no dirty values still writes at least its oid column.
				if(curRow.getDirtyValues().size() == 0) {
					curRow.getDirtyValues().add(curRow.getOid());
				}

				// A child table also writes the parent key into the relation's child column, and
				// adds one to that parent's count.
				if(getSchema().getParentRelation() != null) {
					curRow.getDirtyValues()
							.add(new ParentOidColumnValuePair(getSchema().getParentRelation().getChildColumn(), null, null,
									curRow.getParentOid()));
					if(mapEntryInfo!=null) {
						Object parentPk=curRow.getParentOid().getValue();
						updateChangeRows(parentPk,1);
					}
				}

				curRow.RebuildOutputValues();

			}

		}
		if(!isNullSnapshot) {
			// Every snapshot oid left at or after rightNowIndex has no save row and is deleted.
			int DelRowCount = pkSnapshot.Oids.length - rightNowIndex;
			if(DelRowCount>0) {
				setDeleteRows(new DeleteRow[DelRowCount]);

				int k = 0;
				for(int i = rightNowIndex; i < pkSnapshot.Oids.length; i++) {
					DeleteRow  deleteRow = new DeleteRow();
					deleteRow.setOid(pkSnapshot.Oids[i]);
					getDeleteRows()[k] = deleteRow;
					k++;
				}
				//检查待删除行是否存在异常主键数据
				checkDeleteData(getDeleteRows(), getSchema());
				if(mapEntryInfo!=null) {
					//删除的子单体需要为对应的父单头的改变计数变量赋值负数
					if(pkSnapshot.Opids!=null) {
						for(int i = rightNowIndex; i < pkSnapshot.Opids.length; i++) {
							Object parentPk=pkSnapshot.Opids[i];
							updateChangeRows(parentPk,-1);
						}
					}else if(parentOid!=null){
						// Without Opids, all deletes are charged to the table-level parentOid. For
						// example, 5 oids with rightNowIndex 3 gives len -2.
						int len=rightNowIndex-pkSnapshot.Oids.length;
						if(len<0)
							updateChangeRows(parentOid.getValue(),len);
					}
				}

			}
		}

	}
	/**
	 * Does nothing unless the system property orm.deletecheck.enable is set to something other
	 * than "false". When enabled, it throws on any delete oid that is null, an empty string or
	 * numerically zero. It always returns true.
	 */
	private boolean checkDeleteData(IDeleteMetaRow[] rows,DbMetadataTable tableScheme) {
		if(rows.length==0)
			return true;
		String config=System.getProperty("orm.deletecheck.enable","false");
		if("false".equals(config))
			return true;
		for (IDeleteMetaRow row : rows) {
			Object currentValue=row.getOid();
			if(currentValue == null ||
					currentValue instanceof String && ((String)currentValue).length() == 0 ||
					currentValue instanceof Number && ((Number)currentValue).longValue() == 0)
				throw new OrmException("DataManagerImplement.delete",
						BosRes.get("bos-ormengine", "SaveDataTable_1", "侦测到异常主键数据操作"));
		}
		return true;
	}
	/**
	 * @return (父单头的Oid，起始行号，此单头涉及的子单体的改变行数）
	 */
	public List<ThreeTuple<Object, Object, Integer>> getChangeRows() {
		// Returns null, not an empty list, when no counts were recorded.
		if(changeRowCount.size()==0)
			return null;
		List<ThreeTuple<Object, Object, Integer>> retChangeRows = new ArrayList<ThreeTuple<Object, Object, Integer>>(changeRowCount.size());
		for(Map.Entry<Object, Integer> crow : changeRowCount.entrySet()) {
			EntryInfo info=mapEntryInfo.get(crow.getKey());
			// A parent is reported only if it has EntryInfo and a non-zero change, and
			// startRowIndex+pageSize <= rowCount. For example, start 0, page 10, rows 25 and
			// change 2 give the tuple (key, 8, 2).
			if(info!=null && info.getStartRowIndex()+info.getPageSize()-crow.getValue() <= info.getRowCount()-crow.getValue() && crow.getValue()!=0)
				retChangeRows.add(new ThreeTuple<Object, Object, Integer>(crow.getKey(), (Object)(info.getStartRowIndex()+info.getPageSize()-crow.getValue()),crow.getValue()));
		}
		return retChangeRows;
	}
	/**
	 * @param parentPk 父单头的主键
	 * @param len 子单体的数量，正值表示新增了数量，负值表示删除了数量
	 */
	private void updateChangeRows(Object parentPk, int len) {
		// Repeated calls for the same parent add up, so two inserts and one delete leave +1.
		Integer changeRows=changeRowCount.get(parentPk);
		if(changeRows==null) {
			changeRows=len;
			changeRowCount.put(parentPk, changeRows);
		}
		else {
			changeRows+=len;
			changeRowCount.put(parentPk, changeRows);
		}
	}

	private ISaveMetaRow[] privateSaveRows;
	public ISaveMetaRow[] getSaveRows() {
		return privateSaveRows;
	}
	private void setSaveRows(ISaveMetaRow[] value) {
		privateSaveRows = value;
	}

	private IDeleteMetaRow[] privateDeleteRows;
	public IDeleteMetaRow[] getDeleteRows() {
		return privateDeleteRows;
	}
	private void setDeleteRows(IDeleteMetaRow[] value) {
		privateDeleteRows = value;
	}

	private DbMetadataTable privateSchema;
	public DbMetadataTable getSchema() {
		return privateSchema;
	}
	private void setSchema(DbMetadataTable value) {
		privateSchema = value;
	}
	/**
	 * Table-level parent key, used only to count deletes when the snapshot has no Opids.
	 */
	private IColumnValuePair parentOid;
	public void setParentOid(IColumnValuePair parentOid) {
		this.parentOid = parentOid;
	}
	public IColumnValuePair getParentOid() {
		return parentOid;
	}
	@Override
	public String toString() {
		// Returns the schema name, the same value the collection uses as this table's key.
		return privateSchema.getName();
	}
}
