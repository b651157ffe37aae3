package kd.bos.dataentity.message;

import kd.sdk.annotation.SdkPublic;

/**
 * Push message type.
 */

@SdkPublic
public enum PushMessageType {
    /**
     * Tag update
     */
    UpdateTag,
    /**
     * Push Command
     */
    FormCommand
}
