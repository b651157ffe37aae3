/*
 * Gathers the shared like, not-like and full-text like hint instances as constants, so a caller
 * can name any of them through QFilterHint.
 */
package kd.bos.orm.query;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 筛选提示，如指定右模糊
 */
@SdkPublic
public interface QFilterHint extends Serializable {
    LikeHint CONTAINS = LikeHint.CONTAINS;
    LikeHint STARTWITH = LikeHint.STARTWITH;
    LikeHint ENDWITH = LikeHint.ENDWITH;
    NotLikeHint NOT_CONTAINS = NotLikeHint.NOT_CONTAINS;
    FTLikeHint FTLIKE_CONTAINS = FTLikeHint.CONTAINS;
    FTLikeHint FTLIKE_STARTWITH = FTLikeHint.STARTWITH;
}
