package kd.bos.orm.query;

import kd.sdk.annotation.SdkPublic;

/**
 * Decides whether one filter condition is true.
 */
@FunctionalInterface
@SdkPublic
public interface QFilterEvaluator {
    /**
     * 对给定的过滤条件求值
     * @param filter 过滤条件
     * @return 求值结果
     */
    boolean eval(QFilter filter);
    
}
