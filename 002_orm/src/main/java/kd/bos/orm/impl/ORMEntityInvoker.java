/*
 * Supplies entity metadata to ORMConfiguration: type lookup by name, basedata target names,
 * multi-basedata item types and cloning. It is created by reflection there and can be replaced
 * through setEntityMetaProvider.
 */
package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface ORMEntityInvoker {
    DynamicObjectType getDataEntityType(String entityName);

    String getBaseDataEntityName(IComplexProperty basedataProperty);

    IDataEntityType getMulBasedataPropDataEntityType(IDataEntityProperty propertyType);

    IDataEntityType cloneDataEntityType(IDataEntityType dataEntityType);
}
