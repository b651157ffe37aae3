/*
 * A keyed collection of save tables whose key is each table's schema name, so SaveDataSet can find
 * a table from a snapshot's TableName.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.collections.KeyedCollectionBase;
import kd.bos.dataentity.metadata.ISaveDataTable;

public final class SaveDataTableCollection extends KeyedCollectionBase<String, ISaveDataTable> {
    private static final long serialVersionUID = -1247337051762784237L;

    public SaveDataTableCollection() {
    }

    @Override
    protected String getItemKey(ISaveDataTable item) {
        return item.getSchema().getName();
    }
}
