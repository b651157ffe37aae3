package kd.bos.dataentity.metadata;

import kd.sdk.annotation.SdkPublic;

/**
 * Property that represent the sys-defined majia-field related created user.
 */
@SdkPublic
public interface ICreatedByProperty extends ISimpleProperty {
}
