/*
 * Holds process-wide ORM query switches and the parallel hint text as static fields with built-in
 * defaults. The static initializer registers a ConfigurationUtil observer for each key, so a later
 * configuration value overwrites the matching field. Getters return whatever the last callback
 * wrote, or the default until a value arrives.
 */
package kd.bos.orm.query.multi;

import kd.bos.util.ConfigurationUtil;

public class QueryConfig {

    private static final String orm_opt_parallel_hint_always = "orm.opt.parallel.hint.always.enable";
    private static final String orm_opt_parallel_hint_falsefilter = "orm.opt.parallel.hint.falsefilter.enable";
    private static final String orm_opt_parallel_hint_content = "orm.opt.parallel.hint.content";
    private static final String orm_opt_query_optimize_enable = "orm.opt.query.optimize.enable";
    private static final String orm_opt_one_not_equals_one_enable = "orm.opt.one.not.equals.one.enable";
    /**
     * Defaults: the always-parallel hint and the one-not-equals-one switch start off, while the
     * false-filter hint and query optimization start on.
     */
    private static boolean parallelAlwaysEnable = false;
    private static boolean parallelFalseFilterEnable = true;
    /**
     * Default hint text, replaceable through the hint content key.
     */
    private static String parallelHint = "/*+ parallel(8) */";
    private static boolean queryOptimizeEnable = true;
    private static boolean oneNotEqualsOneEnable = false;

    static {
        // Each observer receives the field's current default as the initial value, plus a callback
        // that casts the new value and stores it.
        ConfigurationUtil.observeBoolean(orm_opt_parallel_hint_always, parallelAlwaysEnable,
            value -> parallelAlwaysEnable = (boolean) value);
        ConfigurationUtil.observeBoolean(orm_opt_parallel_hint_falsefilter, parallelFalseFilterEnable,
            value -> parallelFalseFilterEnable = (boolean) value);
        ConfigurationUtil.observeString(orm_opt_parallel_hint_content, parallelHint,
            value -> parallelHint = (String) value);
        ConfigurationUtil.observeBoolean(orm_opt_query_optimize_enable, queryOptimizeEnable,
            value -> queryOptimizeEnable = (boolean) value);
        ConfigurationUtil.observeBoolean(orm_opt_one_not_equals_one_enable, oneNotEqualsOneEnable,
            value -> oneNotEqualsOneEnable = (boolean) value);
    }

    public static boolean isParallelAlwaysEnable() {
        return parallelAlwaysEnable;
    }

    public static boolean isParallelFalseFilterEnable() {
        return parallelFalseFilterEnable;
    }

    public static String getParallelHint() {
        return parallelHint;
    }

    public static boolean isQueryOptimizeEnable() {
        return queryOptimizeEnable;
    }

    public static boolean isOneNotEqualsOneEnable() {
        return oneNotEqualsOneEnable;
    }

}
