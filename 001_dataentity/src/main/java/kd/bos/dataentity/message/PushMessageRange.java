package kd.bos.dataentity.message;

import kd.sdk.annotation.SdkPublic;

/**
 * Scope of Message Push.
 */
@SdkPublic
public enum PushMessageRange {
    /**
     * Push to the current page of the current session.
     */
    RootPage,

    /**
     * Current session.
     */
    Session,

    /**
     * Current account.
     */
    Account,
    /**
     * Current tenant.
     */
    Tenant
}
