/*
 * Holds hash-join tuning: two global switches and default top and cache sizes that track
 * configuration keys, plus per-instance values for the role-on-cost threshold, query top and cache
 * size. getQueryTop raises the stored queryTop to at least the threshold, and getCacheSize raises
 * the stored cacheSize to at least the current queryTop.
 */
package kd.bos.orm.query.cache;

import kd.bos.util.ConfigurationUtil;

public final class QueryHashJoinDataSetContext {

    private static boolean cache_enable = false;

    private static boolean lazyQuery_enable = false;

    private static int default_queryTop = 100000;
    private static int default_cacheSize = 200000;

    static {
        // Each observer writes the configured value into its static field, starting from the
        // literals above.
        ConfigurationUtil.observeBoolean("orm.opt.hashjoin.cache.enable", cache_enable, (v) -> cache_enable = (Boolean) v);
        ConfigurationUtil.observeBoolean("orm.opt.hashjoin.lazyQuery.enable", lazyQuery_enable,
                (v) -> lazyQuery_enable = (Boolean) v);

        ConfigurationUtil.observeInteger("orm.opt.hashjoin.queryTop", default_queryTop, (v) -> default_queryTop = (Integer) v);
        ConfigurationUtil.observeInteger("orm.opt.hashjoin.cacheSize", default_cacheSize, (v) -> default_cacheSize = (Integer) v);
    }

    public static boolean isCacheEnable() {
        return cache_enable;
    }

    public static boolean isLazyQueryEnable() {
        return lazyQuery_enable;
    }

    private int roleOnCostThreshold;
    /**
     * The defaults are copied when a context is built, so a later default change reaches only new
     * contexts.
     */
    private int queryTop = default_queryTop;
    private int cacheSize = default_cacheSize;

    public QueryHashJoinDataSetContext(int roleOnCostThreshold) {
        this.roleOnCostThreshold = roleOnCostThreshold;
    }

    public int getQueryTop() {
        // E.g. threshold 5000 and queryTop 1000 stores and returns 5000.
        if (queryTop < roleOnCostThreshold) {
            queryTop = roleOnCostThreshold;
        }
        return queryTop;
    }

    public int getRoleOnCostThreshold() {
        return roleOnCostThreshold;
    }

    public void setQueryTopSize(int queryTopSize) {
        this.queryTop = queryTopSize;
    }

    public int getCacheSize() {
        // Compares with the stored queryTop, not getQueryTop(), so the threshold reaches the cache
        // size only after getQueryTop has run; e.g. queryTop 100000 and cacheSize 50000 gives
        // 100000.
        if (cacheSize < queryTop) {
            cacheSize = queryTop;
        }
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    /**
     * Writes the global switch directly, not through configuration.
     */
    public static void setCacheEnable(boolean cache_enable) {
        QueryHashJoinDataSetContext.cache_enable = cache_enable;
    }

    public static void setLazyQueryEnable(boolean lazyQuery_enable) {
        QueryHashJoinDataSetContext.lazyQuery_enable = lazyQuery_enable;
    }

}
