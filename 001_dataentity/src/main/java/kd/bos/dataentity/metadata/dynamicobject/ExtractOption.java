package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkPublic;

/**
 * Which properties to keep, per entity type name, when a type is extracted.
 */
@SdkPublic
public class ExtractOption {

	private final Map<String, Set<String>> extractedProperties = new HashMap<>();

	/**
	 * Keeps the named properties of the entity type with this name.
	 */
	public void addExtractedProperties(String entityName, String... propertyNames) {
		// Repeated calls for one type add to the same set, keeping each name once. Called with no
		// property names, the type still gets an empty set, not null.
		Set<String> names = extractedProperties.computeIfAbsent(entityName, k -> new HashSet<>());
		for (String name : propertyNames) {
			names.add(name);
		}
	}

	/**
	 * @return the names to keep, or null to keep the type as it is
	 */
	public Set<String> GetExtractedProperties(String entityName) {
		return extractedProperties.get(entityName);
	}
}
