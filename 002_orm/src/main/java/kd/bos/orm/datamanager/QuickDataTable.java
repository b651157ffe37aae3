/*
 * Holds one database table's schema and its rows as raw value arrays, and maps a primary key to a
 * row position through an index that is built lazily on the first lookup and then reused.
 */
package kd.bos.orm.datamanager;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.database.DbMetadataTable;

public final class QuickDataTable {
	

    public QuickDataTable(DbMetadataTable schema) 
    {
        Schema = schema;
    }

    /**
     * Each row's Values are indexed by column index, so the primary key sits at
     * Schema.getPrimaryKey().getColumnIndex().
     */
    public QuickRow[] Rows;

    public DbMetadataTable Schema;
    
    /**
     * Volatile so the double-checked build publishes a fully filled map; it is assigned only after
     * every row has been added.
     */
    private volatile Map<Object, Integer> _keyIndexs;
    private Map<Object,Integer> _entryRowCount;
    
	public Integer getRowIndexByParmaryKey(Object key)
    {
        // A single-row table answers 0 for any key without building the index.
        if(Rows.length == 1)
        {
            return 0;
        }
        // The index is never rebuilt, so Rows must be final before the first lookup on a multi-row
        // table.
        if(_keyIndexs == null)
        {
            synchronized(this)
            {
                if(_keyIndexs == null)
                {
                	 Map<Object,Integer> keyIndexs = new HashMap<Object,Integer>(Rows.length >> 1);
                	 int pkColumnIndex = Schema.getPrimaryKey().getColumnIndex();
                	 Object pkOid = null;
                	 try {
                		 for (int i = 0; i < Rows.length; i++) {
                             pkOid = Rows[i].Values[pkColumnIndex];
                             keyIndexs.put(pkOid, i);
                         }
                         _keyIndexs = keyIndexs;
                	 } catch(IllegalArgumentException e) {
                		 if (pkOid == null) {
                			 throw new ORMDesignException("??????", BosRes.get("bos-ormengine", "QuickDataTable_0", "表{0}中读取出的数据，出现不正确的主键({1})值:{2}，请检查此表是否设置了主键或主键是否是{1}。", Schema.getName(), Schema.getPrimaryKey().getName(), pkOid), e);
                		 } else {
                			 throw new ORMDesignException("??????", BosRes.get("bos-ormengine", "QuickDataTable_1", "表{0}中读取出的数据，出现重复的主键({1})数据:{2}，请检查此表是否设置了主键或主键是否是{1}。", Schema.getName(), Schema.getPrimaryKey().getName(), pkOid), e);
                		 }
                	 }
                }
            }
        }
        // An unknown key yields null, so unboxing the result into an int would throw.
        return _keyIndexs.get(key);
    }

	public Map<Object, Integer> getEntryRowCount() {
		return _entryRowCount;
	}

	public void setEntryRowCount(Map<Object, Integer> entryRowCount) {
		this._entryRowCount = entryRowCount;
	}
}
