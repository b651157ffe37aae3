/*
 * Locale-aware property contract in which every method has a default: setting a value does nothing
 * and both property getters return null.
 */
package kd.bos.dataentity.metadata;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ILocaleProperty {

	default void setGlangValue(Object dataEntity, Object value) {
	}
	
	@SdkInternal
	default IDataEntityProperty getLocaleCollectionProperty() {
		return null;
	};
	
	@SdkInternal
	default IDataEntityProperty getLangProperty() {
		return null;
	}
}
