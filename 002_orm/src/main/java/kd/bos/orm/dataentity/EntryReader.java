/*
 * Loads one page of entry rows for a collection. It asks the root entity type's data manager for
 * up to pageSize rows starting at startRowIndex, then loads the objects those rows reference
 * through a CachedLoadReferenceObjectManager.
 */
package kd.bos.orm.dataentity;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IEntryReader;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;

public class EntryReader implements IEntryReader {

    public void fetchEntryRows(DynamicObjectCollection coll, int startRowIndex, int pageSize) {
        final IDataManager dataManager = DataManagerUtils.getDataManager(coll.getRootEntityType());
        Object[] objs = dataManager.fetchEntryRows(coll, startRowIndex, pageSize);
        // A null result means nothing was fetched, so reference loading is skipped.
        if (objs != null) {
            final CachedLoadReferenceObjectManager manager = new CachedLoadReferenceObjectManager(coll.getDynamicObjectType(), false);
            manager.Load(objs);
        }
    }
}
