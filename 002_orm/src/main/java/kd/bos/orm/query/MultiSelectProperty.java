/*
 * Simple dynamic property whose parent entity type is supplied at construction and returned by
 * getParent, overriding the base class's getParent.
 */
package kd.bos.orm.query;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MultiSelectProperty  extends DynamicSimpleProperty {        
    private IDataEntityType parent;

    public MultiSelectProperty(String name, Class<?> propertyType, Object defaultValue, IDataEntityType parent) {
        super(name, propertyType, defaultValue);
        this.parent = parent;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

}
