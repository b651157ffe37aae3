// Stand-in for the metadata layer's entity metadata cache: entity types from the ORMEntityInvokerImpl registry, sub types cut from them.
package kd.bos.entity;

import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.ExtractOption;
import kd.bos.entity.query.ORMEntityInvokerImpl;

public class EntityMetadataCache {
	private static final Map<String, DynamicObjectType> subTypes = new ConcurrentHashMap<>();

	public static DynamicObjectType getDataEntityType(String entityNumber) {
		return new ORMEntityInvokerImpl().getDataEntityType(entityNumber);
	}

	/**
	 * The entity type with only the named properties and its primary key, on the entity's table and route;
	 * its extend name (the name its objects are cached under) names the properties. One instance per property set.
	 */
	public static DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> properties) {
		DynamicObjectType dt = getDataEntityType(entityNumber);
		TreeSet<String> names = new TreeSet<>(properties);
		names.add(dt.getPrimaryKey().getName());
		return subTypes.computeIfAbsent(dt.getExtendName() + names, k -> {
			ExtractOption option = new ExtractOption();
			option.addExtractedProperties(dt.getName(), names.toArray(new String[0]));
			DynamicObjectType sub = dt.Extract(option);
			sub.setAlias(dt.getAlias());
			sub.setDBRouteKey(dt.getDBRouteKey());
			sub.setExtendName(k);
			return sub;
		});
	}
}
