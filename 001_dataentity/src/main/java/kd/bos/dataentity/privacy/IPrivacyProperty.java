package kd.bos.dataentity.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Marks the property that holds the masked value of a privacy field.
 */
public interface IPrivacyProperty extends IDataEntityProperty {
}
