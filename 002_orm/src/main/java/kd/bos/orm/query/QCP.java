/*
 * Defines the comparison operator texts that filters use as interface constants, and a default
 * isCP method that tells whether a text is one of them.
 */
package kd.bos.orm.query;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 比较符接口
 */

@SdkPublic
public interface QCP extends Serializable {
    
    //等于
    String equals = "=";
    //大于
    String large_than = ">";
    //小于
    String less_than = "<";
    //大于等于
    String large_equals = ">=";
    //小于等于
    String less_equals = "<=";
    //不等于
    String not_equals = "!=";
    //不等于-new
    String not_equals2 = "<>";
    //like
    @SdkInternal
    String like = "like";
    //not like
    @SdkInternal
    String not_like = "not like";
    //in
    String in = "in";
    //not in
    String not_in = "not in";
    //为空
    @SdkInternal
    String is_null = "is null";
    //不为空
    @SdkInternal
    String is_notnull = "is not null";

    @SdkInternal
    String match = "match";
    
    @SdkInternal
    String ftlike = "ftlike";
    
    /**
     * 不存在
     */
    @SdkInternal
    String NOT_EXISTS = "not exists";
    
    /**
     * 存在
     */
    @SdkInternal
    String EXISTS = "exists";
    
    /**
     * 不区分大小写的like
     */
    @SdkInternal
    String ILIKE = "ilike";

    /**
     * Branches on the length of cp first, so only a few comparisons run per call. Symbol operators
     * must match exactly, while word operators match ignoring case: "IN" and "Not Like" pass, but
     * "like " with a trailing space has length 5 and fails. A null cp throws NullPointerException
     * at length().
     */
    @SdkInternal
    default boolean isCP(String cp) {
        int len = cp.length();
        if (len == 1) {
            return cp.equals(QCP.equals)
                || cp.equals(QCP.large_than)
                || cp.equals(QCP.less_than);
        } else if (len == 2) {
            return cp.equals(QCP.large_equals)
                || cp.equals(QCP.less_equals)
                || cp.equals(QCP.not_equals)
                || cp.equals(QCP.not_equals2)
                || cp.equalsIgnoreCase(QCP.in);
        } else if (len == 4) {
            return cp.equalsIgnoreCase(like);
        } else if (len == 5) {
            return cp.toLowerCase().equals(match) || cp.toLowerCase().equals(ILIKE);
        } else if (len == 6) {
            // Three six-character operators share this branch: not in, ftlike and exists.
            return cp.equalsIgnoreCase(QCP.not_in) || cp.equalsIgnoreCase(ftlike) || EXISTS.equalsIgnoreCase(cp);
        } else if (len == 7) {
            return cp.equalsIgnoreCase(is_null);
        } else if (len == 8) {
            return cp.equalsIgnoreCase(not_like);
        } else if (len == 11) {
            return cp.equalsIgnoreCase(is_notnull);
        }
        // No length branch covers 10, so "not exists" is tested here; every other unhandled length
        // ends in false.
        if (NOT_EXISTS.equalsIgnoreCase(cp)) {
            return true;
        }
        return false;
    }
}
