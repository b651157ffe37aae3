package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Decides which properties the JSON serializer writes.
 */
public interface IDataEntityBinder {

	/**
	 * By default a property is written when it is marked for JSON and, for references and entries,
	 * when the option includes them.
	 */
	default boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
		// The JSON flag is checked first, so an unflagged reference or entry is never written,
		// whatever the option says.
		if (!prop.isJsonSerialize()) {
			return false;
		}
		if (prop instanceof IComplexProperty) {
			return option.isIncludeComplexProperty();
		}
		if (prop instanceof ICollectionProperty) {
			return option.isIncludeCollectionProperty();
		}
		return true;
	}
}
