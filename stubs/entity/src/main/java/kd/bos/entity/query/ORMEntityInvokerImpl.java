// Stand-in for the metadata layer's entity provider: answers the ORM's questions about entity types from a registry that the caller fills.
package kd.bos.entity.query;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ORMEntityInvoker;

public class ORMEntityInvokerImpl implements ORMEntityInvoker {
	private static final Map<String, DynamicObjectType> types = new ConcurrentHashMap<>();

	/** Makes the entity type known by its name, in any case; a later type of the same name replaces it. */
	public static void register(DynamicObjectType dt) {
		types.put(dt.getName().toLowerCase(), dt);
	}

	@Override
	public DynamicObjectType getDataEntityType(String entityName) {
		DynamicObjectType dt = types.get(entityName.toLowerCase());
		if (dt == null) {
			throw new IllegalArgumentException("Entity " + entityName + " is not registered.");
		}
		return dt;
	}

	@Override
	public String getBaseDataEntityName(IComplexProperty basedataProperty) {
		IDataEntityType dt = basedataProperty.getComplexType();
		return dt == null ? null : dt.getName();
	}

	/** This layer defines no multi-basedata property, so no property has such a type. */
	@Override
	public IDataEntityType getMulBasedataPropDataEntityType(IDataEntityProperty propertyType) {
		return null;
	}

	@Override
	public IDataEntityType cloneDataEntityType(IDataEntityType dataEntityType) {
		try {
			return (IDataEntityType) dataEntityType.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("clone error", e);
		}
	}
}
