/*
 * Holds the settings for rewriting large IN filters: an on/off switch, the rewrite strategy, the
 * distinct-value count that triggers a rewrite, a hard cap on IN list size and the paramWithSql
 * flag. The fields start with built-in defaults and are overwritten by configuration observers
 * registered in the static initializer. The static getters read the fields directly, except that a
 * context PKTempTableHint takes precedence for the threshold.
 */
package kd.bos.orm.query.hugein;

import kd.bos.bundle.BosRes;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.temptable.pk.PKTempTableHint;

public class HugeInConfig {

    private static final String orm_opt_in_enable = "orm.opt.in.enable";
    private static final String orm_opt_in_type = "orm.opt.in.type";
    private static final String orm_opt_in_threshold = "orm.opt.in.threshold";
    private static final String orm_opt_in_maxsize = "orm.opt.in.maxsize";
    private static final String orm_opt_in_paramWithSql = "orm.opt.in.paramWithSql";
    private static boolean
            enableOptIn = true;
    private static OptType optType = OptType.temp_table;
    private static int inThresholdSize = 2000;
    private static int inQueryMaxSize = 500000;
    private static boolean inParamWithSql = true;

    static {
        // Each observer callback overwrites one field. For the threshold and max size, a value of
        // zero or below becomes Integer.MAX_VALUE, so setting orm.opt.in.maxsize to 0 removes the
        // cap rather than rejecting every list.
        ConfigurationUtil.observeBoolean(orm_opt_in_enable, enableOptIn, v -> enableOptIn = v);
        ConfigurationUtil.observeInteger(orm_opt_in_threshold, inThresholdSize, v -> inThresholdSize = v <= 0 ? Integer.MAX_VALUE : v);
        ConfigurationUtil.observeInteger(orm_opt_in_maxsize, inQueryMaxSize, v -> inQueryMaxSize = v <= 0 ? Integer.MAX_VALUE : v);
        ConfigurationUtil.observeString(orm_opt_in_type, optType.id, v -> optType = OptType.from(v));
        ConfigurationUtil.observeBoolean(orm_opt_in_paramWithSql, inParamWithSql, v -> inParamWithSql = v);
    }

    /**
     * When PKTempTableHint.get() returns a hint, its threshold replaces the configured one.
     */
    public static int inThreshold() {
        PKTempTableHint hint = PKTempTableHint.get();
        return hint == null ? inThresholdSize : hint.getThreshold();
    }

    public static int inMaxSize() {
        return inQueryMaxSize;
    }


    /**
     * The observer never stores a non-positive threshold, so in practice this follows enableOptIn.
     */
    public static boolean isEnableOpt() {
        return enableOptIn && inThresholdSize > 0;
    }

    /**
     * Throws when c exceeds the cap. With the cap at Integer.MAX_VALUE, no int count can exceed
     * it.
     */
    public static void limitInSize(int c) {
        if (inQueryMaxSize > 0 && c > inQueryMaxSize) {
            throw new IllegalArgumentException(BosRes.get("bos-ormengine", "HugeInConfig_0", "in参数个数超限:{0}>{1}", c, inQueryMaxSize));
        }
    }

    public static OptType getOptType() {
        return optType;
    }

    public static boolean isParamWithSql() {
        return inParamWithSql;
    }

    public enum OptType {
        temp_table("temp"),
        split_in("split"),
        ;

        private String id;

        OptType(String id) {
            this.id = id;
        }

        /**
         * Only "temp" selects temp_table; any other string, including null, yields split_in.
         */
        public static OptType from(String value) {
            if (temp_table.id.equals(value)) {
                return temp_table;
            }
            return split_in;
        }
    }
}
