/*
 * Collection of entity types that supports both lookup by string key and ordinary List operations.
 */
package kd.bos.dataentity.metadata;

import java.util.List;

import kd.bos.dataentity.collections.IKeyedCollectionBase;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IDataEntityTypeCollection extends IKeyedCollectionBase<String, IDataEntityType>, List<IDataEntityType> {
}
