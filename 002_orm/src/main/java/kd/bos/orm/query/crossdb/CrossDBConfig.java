/*
 * Keeps the cross-database settings in static fields that track configuration: the enable switch,
 * the log flag, the or-filter flag, the cross type, the entity list and a table-name pattern for
 * each database type. Changes to the entity list or to a pattern also clear the tenant
 * cross-database runtime, so state derived from the old settings is rebuilt. Package members read
 * current values through the static getters.
 */
package kd.bos.orm.query.crossdb;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBType;
import kd.bos.util.ConfigurationUtil;

class CrossDBConfig {

    /**
     * An entity list containing this entry sets allEntity.
     */
    private static final String cross_db_all_entity = "*";
    private static final String cross_db_enable = "orm.crossdb.enable";
    private static final String cross_db_logchange = "orm.crossdb.logchange";
    private static final String cross_db_only_effective_or_filter_enable = "orm.crossdb.enable.only_or_filter";
    private static final String cross_db_type = "orm.crossdb.type";
    private static final String cross_db_entities = "orm.crossdb.entities";
    /**
     * "{dbtype}" is replaced by each DBType name in lowercase, giving one key per database type.
     */
    private static final String cross_db_pattern = "orm.crossdb.{dbtype}.pattern";

    private static Set<String> crossDBEntitySet;
    private static final Map<DBType, CrossDBPattern> crossDBPatternMap = new ConcurrentHashMap<>();
    /**
     * Shares one compiled pattern among database types configured with the same text.
     */
    private static final Map<String, CrossDBPattern> crossDBPatternCache = new ConcurrentHashMap<>();
    private static CorssDBType corssDBType = CorssDBType.schema;
    private static boolean crossDBEnable = false;

    private static boolean crossDBLogChange = false;

    private static boolean crossDBEnableOnlyOrFilter = false;

    /**
     * Starts true so the entity list defaults to "*".
     */
    private static boolean allEntity = true;

    static {

        // A value that names no constant makes valueOf throw IllegalArgumentException, and the
        // field keeps its old type.
        ConfigurationUtil.observeString(cross_db_type, corssDBType.name(), value -> corssDBType = CorssDBType.valueOf((String) value));
        
        ConfigurationUtil.observeString(cross_db_entities, allEntity ? cross_db_all_entity : "",
                value -> onCrossDBEntitiesChanged((String) value));

        ConfigurationUtil.observeBoolean(cross_db_enable, crossDBEnable, value -> crossDBEnable = (Boolean) value);

        ConfigurationUtil.observeBoolean(cross_db_logchange, crossDBLogChange, value -> crossDBLogChange = (Boolean) value);

        ConfigurationUtil.observeBoolean(cross_db_only_effective_or_filter_enable, crossDBEnableOnlyOrFilter,
                value -> crossDBEnableOnlyOrFilter = (Boolean) value);

        DBType[] dbTypes = DBType.values();
        for (DBType dbType : dbTypes) {

            String defaultPattern;

            // MySQL, SQL Server, PostgreSQL and GS default to database.table; every other type
            // defaults to user.table.
            switch (dbType) {
                case MySQL:
                case SQLServer:
                case PostgreSQL:
                case GS:
                    defaultPattern = CrossDBPattern.db_table;
                    break;
                default:
                    defaultPattern = CrossDBPattern.user_table;
                    break;
            }

            String configKey = cross_db_pattern.replace("{dbtype}", dbType.name().toLowerCase());
            // Effectively final copy for the lambda.
            DBType type = dbType;
            ConfigurationUtil.observeString(configKey, defaultPattern, value -> onCrossDBPatternChanged((String) value, type));

        }

    }

    private static void onCrossDBEntitiesChanged(String entities) {
        Set<String> set = new HashSet<>();
        if (entities != null) {
            String[] es = entities.split(",");
            for (String e : es) {
                e = e.trim().toLowerCase();

                if (e.length() > 0) {
                    set.add(e);
                }

            }

        }
        // A fresh set replaces the old one; e.g. " A, b ,," gives {a, b}, and null gives an empty
        // set with allEntity false.
        crossDBEntitySet = set;
        allEntity = crossDBEntitySet.contains(cross_db_all_entity);
        onSettingChanged();
    }

    private static void onCrossDBPatternChanged(String pattern, DBType dbType) {
        // A pattern text compiled before is reused from the cache rather than compiled again.
        crossDBPatternMap.put(dbType,
                crossDBPatternCache.computeIfAbsent(pattern, p -> new CrossDBPattern(pattern)));
        onSettingChanged();
    }

    private static void onSettingChanged() {
        TenantAccountCrossDBRuntime.clearRuntime();
    }

    static boolean isCrossDBEnable() {
        return crossDBEnable;
    }

    static boolean isCrossDBLogChange() {
        return crossDBLogChange;
    }

    static boolean isCrossDBEnableOnlyOrFilter() {
        return crossDBEnableOnlyOrFilter;
    }

    static boolean isAllEntity() {
        return allEntity;
    }

    static Set<String> getCrossDBEntitySet() {
        return crossDBEntitySet;
    }

    static CrossDBPattern getCorssDBPattern(DBType dbType) {
        return crossDBPatternMap.get(dbType);
    }
    
    static CorssDBType getCorssDBType() {
        return corssDBType;
    }

}
