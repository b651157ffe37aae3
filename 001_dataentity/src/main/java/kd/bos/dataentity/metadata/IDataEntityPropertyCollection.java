/*
 * Empty interface; it declares no members for implementers to supply.
 */
package kd.bos.dataentity.metadata;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IDataEntityPropertyCollection {
}
