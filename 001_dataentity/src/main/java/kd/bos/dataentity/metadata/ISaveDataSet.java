/*
 * Exposes a string-keyed collection of ISaveDataTable objects through getTables.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.collections.KeyedCollectionBase;

public interface ISaveDataSet {
    KeyedCollectionBase<String, ISaveDataTable> getTables();
}
