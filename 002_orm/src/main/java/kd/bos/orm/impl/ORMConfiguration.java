/*
 * Holds static ORM settings and type tests used across the engine. A static block loads entity
 * classes and an ORMEntityInvoker implementation by reflection. It also registers configuration
 * observers that keep the qfilter flags and the single-language switch current. Type checks
 * compare runtime classes against the loaded classes. Metadata lookups go through the invoker,
 * clone its result and may store it in a caller-supplied map keyed by lower-case entity name.
 * useSingleLang keeps a per-account answer from the enabled-language table until the clear-cache
 * setting changes.
 */
package kd.bos.orm.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;

public class ORMConfiguration {
    private static Log log = LogFactory.getLog(ORMConfiguration.class);
    /**
     * Source of all entity metadata; created by reflection in the static block and replaceable
     * through setEntityMetaProvider.
     */
    private static ORMEntityInvoker ormEntityInvoker;
    private static Class<?> multiLangTextPropCls;
    private static Class<?> entryPropCls;
    private static Class<?> entryEntityTypeCls;
    private static Class<?> subEntryEntityTypeCls;
    private static Class<?> baseDataEntityTypeCls;
    private static Class<?> refEntityTypeCls;
    /**
     * Maps account id to whether that account has exactly one enabled language; a concurrent map
     * because any request thread may read or fill it.
     */
    private static final Map<String, Boolean> accountSingleLangCache = new ConcurrentHashMap(16);
    /**
     * These flags start false and are overwritten by the observers registered below when
     * configuration supplies values.
     */
    private static boolean qfilterCheckParameterType = false;
    private static boolean qfilterAutoConvertParameterType = false;
    private static boolean enableSingleLang = false;

    static {
        String invokerImpl = "kd.bos.entity.query.ORMEntityInvokerImpl";

        // One try covers every lookup, so the first missing class skips the rest and leaves those
        // fields null; the failure is only logged and class initialization goes on to register the
        // observers.
        try {
            multiLangTextPropCls = Class.forName("kd.bos.entity.property.MuliLangTextProp");
            entryPropCls = Class.forName("kd.bos.entity.property.EntryProp");
            entryEntityTypeCls = Class.forName("kd.bos.entity.EntryType");
            subEntryEntityTypeCls = Class.forName("kd.bos.entity.SubEntryType");
            baseDataEntityTypeCls = Class.forName("kd.bos.entity.BasedataEntityType");
            refEntityTypeCls = Class.forName("kd.bos.entity.RefEntityType");
            ormEntityInvoker = (ORMEntityInvoker)Class.forName(invokerImpl).newInstance();
        } catch (Exception e) {
            log.warn("Failed to init ORMConfiguration:" + e.getMessage(), e);
        }

        // Each observer is given the current field value as its default and replaces the static
        // field when the setting changes.
        ConfigurationUtil.observeBoolean("orm.qfilter.checkParameterType", qfilterCheckParameterType, (given) -> {
            qfilterCheckParameterType = (Boolean) given;
        });
        ConfigurationUtil.observeBoolean("orm.qfilter.autoConvertParameterType", qfilterAutoConvertParameterType, (given) -> {
            qfilterAutoConvertParameterType = (Boolean) given;
        });
        // The new value is ignored; any change of this setting empties the per-account language
        // cache.
        ConfigurationUtil.observeString("orm.accountLang.clearCache", "ANY", (given) -> {
            clearUseSingleLangCache();
        });
        ConfigurationUtil.observeBoolean("orm.accountLang.enable", enableSingleLang, (given) -> {
            enableSingleLang = (Boolean) given;
        });
    }

    public ORMConfiguration() {
    }

    public static boolean isQFilterCheckParameterType() {
        return qfilterCheckParameterType;
    }

    public static boolean isQFilterAutoConvertParameterType() {
        return qfilterAutoConvertParameterType;
    }

    public static boolean isEntryEntityType(IDataEntityType entityType) {
        // Sub-entries count as entries here, so a SubEntryType instance passes this test as well
        // as isSubEntityType.
        return entryEntityTypeCls.isAssignableFrom(entityType.getClass()) || subEntryEntityTypeCls.isAssignableFrom(entityType.getClass());
    }

    public static boolean isSubEntityType(IDataEntityType entityType) {
        return subEntryEntityTypeCls.isAssignableFrom(entityType.getClass());
    }

    public static boolean isBasedataRoute(IDataEntityType entityType) {
        // Decided by comparing route keys ignoring case, not by the type's class.
        return DBRoute.basedata.getRouteKey().equalsIgnoreCase(entityType.getDBRouteKey());
    }

    public static boolean isBasedata(IDataEntityType entityType) {
        return baseDataEntityTypeCls.isAssignableFrom(entityType.getClass());
    }

    public static boolean isRefEntity(IDataEntityType entityType) {
        return refEntityTypeCls.isAssignableFrom(entityType.getClass());
    }

    /**
     * Returns a clone of the type the invoker gives for the property; a clone failure is rethrown
     * as an unchecked RuntimeException.
     */
    public static IDataEntityType getMulBasedataProp(IDataEntityProperty propertyType) {
        IDataEntityType mulBasedataPropDataEntityType = ormEntityInvoker.getMulBasedataPropDataEntityType(propertyType);

        try {
            return (IDataEntityType) mulBasedataPropDataEntityType.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("clone error", e);
        }
    }

    public static boolean isMulBasedataProp(IDataEntityProperty propertyType) {
        // A property counts as multi-basedata exactly when the invoker maps it to a type.
        return ormEntityInvoker.getMulBasedataPropDataEntityType(propertyType) != null;
    }

    public static boolean isMulBasedata(IDataEntityType entityType) {
        // The type is checked through the property on its parent that has the same name as the
        // type; a type without a parent is never multi-basedata.
        IDataEntityType mulbdMainEntityType = entityType.getParent();
        if (mulbdMainEntityType != null) {
            IDataEntityProperty fkProperty = (IDataEntityProperty)mulbdMainEntityType.getProperties().get(entityType.getName());
            return isMulBasedataProp(fkProperty);
        } else {
            return false;
        }
    }

    /**
     * Clones through the invoker and then reorders the clone's properties to follow the source
     * order, matching by lower-case name; source [id, name] with clone [name, id] gives [id,
     * name].
     */
    public static IDataEntityType cloneDataEntityType(IDataEntityType dt) {
        // The span is closed in finally; if the body already failed, an error from closing is
        // attached to that failure as suppressed rather than replacing it.
        TraceSpan ts = Tracer.create("ORM", "cloneDataEntityType");
        Throwable primaryError = null;

        try {
            IDataEntityType clone = ormEntityInvoker.cloneDataEntityType(dt);
            DataEntityPropertyCollection clonePS = clone.getProperties();
            Map<String, IDataEntityProperty> propertiesSet = new HashMap(clonePS.size());
            int n = clonePS.size();

            for (int i = 0; i < n; ++i) {
                // Keys are lower-cased so names differing only in case match; if two properties
                // share a name ignoring case, the later one wins.
                propertiesSet.put(((IDataEntityProperty)clonePS.get(i)).getName().toLowerCase(), clonePS.get(i));
            }

            // rebuild the cloned properties in the order of the source type
            clonePS.clear();
            DataEntityPropertyCollection dtPS = dt.getProperties();
            int n1 = dtPS.size();

            for (int i = 0; i < n1; ++i) {
                clonePS.add(propertiesSet.get(((IDataEntityProperty)dtPS.get(i)).getName().toLowerCase()));
            }

            return clone;
        } catch (Throwable e) {
            primaryError = e;
            throw e;
        } finally {
            if (ts != null) {
                if (primaryError != null) {
                    try {
                        ts.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ts.close();
                }
            }

        }
    }

    @Deprecated
    public static DynamicObjectType getBaseDataEntityType(IComplexProperty basedataProperty, Map<String, IDataEntityType> entityTypeCache) {
        return (DynamicObjectType)innerGetBaseDataEntityType(basedataProperty, entityTypeCache);
    }

    /**
     * Resolves a basedata property's target type in three steps: a cache-only lookup by the
     * invoker's entity name, then the property's own complex type, then a full load that also
     * fills the cache. A null name throws with a localized message naming the owner and the
     * property.
     */
    public static IDataEntityType innerGetBaseDataEntityType(IComplexProperty basedataProperty, Map<String, IDataEntityType> entityTypeCache) {
        String entityName = ormEntityInvoker.getBaseDataEntityName(basedataProperty);
        if (entityName == null) {
            throw new RuntimeException(BosRes.get("bos-ormengine", "ORMConfiguration_0", "{0}的属性\"{1}\"所引用的对象名为空。", new Object[]{
                    basedataProperty.getParent(), basedataProperty.getName()}));
        } else {
            IDataEntityType ret = getDataEntityType(entityName, entityTypeCache, true);
            if (ret == null) {
                if (basedataProperty.getComplexType() != null) {
                    ret = basedataProperty.getComplexType();
                } else {
                    ret = getDataEntityType(entityName, entityTypeCache, false);
                }
            }

            return (IDataEntityType)ret;
        }
    }

    public static boolean isMultiLangPropertyType(IDataEntityProperty peropertyType) {
        // True for multi-language text properties and also for any property whose owning type is
        // itself a multi-language table.
        boolean b = multiLangTextPropCls.isAssignableFrom(peropertyType.getClass());
        if (!b) {
            IDataEntityType dt = peropertyType.getParent();
            if (dt != null) {
                b = isMultiLangDataEntityType(dt);
            }
        }

        return b;
    }

    public static boolean isGLPropertyType(IDataEntityType dt, String propertyName) {
        if (dt == null) {
            return false;
        } else {
            IDataEntityProperty prop = (IDataEntityProperty)dt.getProperties().get(propertyName);
            // Only multi-language text properties that are stored in the database count.
            return multiLangTextPropCls.isAssignableFrom(prop.getClass()) && !prop.isDbIgnore();
        }
    }

    public static boolean isEntryProPropertyType(IDataEntityProperty peropertyType) {
        return entryPropCls.isAssignableFrom(peropertyType.getClass());
    }

    public static boolean isMultiLangDataEntityType(IDataEntityType dt) {
        // A type is a multi-language table when it is named locale in any case, or when its alias
        // ends with _L (case-sensitive) and does not start with TEMP_ in any case: T_BD_UNIT_L
        // passes, TEMP_UNIT_L and T_BD_UNIT_l do not.
        return dt != null ? dt.getName().equalsIgnoreCase("locale") || dt.getAlias() != null && dt.getAlias().endsWith("_L") && !dt.getAlias().toUpperCase().startsWith("TEMP_") : false;
    }

    /**
     * Replaces the invoker for every later static call in this class, including the instance
     * created in the static block.
     */
    public static void setEntityMetaProvider(ORMEntityInvoker ormEntityInvoker) {
        ORMConfiguration.ormEntityInvoker = ormEntityInvoker;
    }

    @Deprecated
    public static DynamicObjectType getDataEntityType(String entityNamePath, Map<String, IDataEntityType> entityTypeCache) {
        return (DynamicObjectType)innerGetDataEntityType(entityNamePath, entityTypeCache);
    }
//根据实体名路径获取实体类型，使用缓存
    public static IDataEntityType innerGetDataEntityType(String entityNamePath, Map<String, IDataEntityType> entityTypeCache) {
      // Loads on a cache miss, unlike the cache-only mode used by innerGetBaseDataEntityType.
      return getDataEntityType(entityNamePath, entityTypeCache, false);
    }

    /**
     * Resolves a plain name or a dotted path; with onlyAtCache, a plain name is only looked up in
     * the map and gives null on a miss or when there is no map.
     */
    private static IDataEntityType getDataEntityType(String entityNamePath, Map<String, IDataEntityType> entityTypeCache, boolean onlyAtCache) {
        // 46 is the character code of '.', the separator split on below.
        if (entityNamePath.indexOf(46) == -1) {
            if (onlyAtCache) {
                return (IDataEntityType)(entityTypeCache == null ? null : (IDataEntityType)entityTypeCache.get(entityNamePath.toLowerCase()));
            } else {
                return doGetDataEntityType(entityNamePath, entityTypeCache);
            }
        } else {
            String[] entityNames = entityNamePath.split("\\.");
            // The root segment always goes through doGetDataEntityType, so it may load and cache a
            // type even in cache-only mode.
            IDataEntityType root = doGetDataEntityType(entityNames[0], entityTypeCache);
            IDataEntityType ret = root;

            for (int i = 1; i < entityNames.length; ++i) {
                String entityName = entityNames[i].trim();
                IDataEntityProperty dp = (IDataEntityProperty)ret.getProperties().get(entityName);
                // Collection properties step into their item type as it is, without a cache
                // lookup.
                if (dp instanceof ICollectionProperty) {
                    ret = ((ICollectionProperty) dp).getItemType();
                } else {
                    // A property that is not found comes back null and also fails this test,
                    // giving the same IllegalArgumentException.
                    if (!(dp instanceof IComplexProperty)) {
                        throw new IllegalArgumentException(entityName + " is not an entity.");
                    }

                    ret = ((IComplexProperty) dp).getComplexType();
                    // In cache-only mode the first complex step ends the walk: for
                    // bill.customer.group, only the cached type for customer's complex type is
                    // returned and group is never read.
                    if (onlyAtCache) {
                        return (IDataEntityType) (entityTypeCache == null ? null : (IDataEntityType) entityTypeCache.get(ret.getName().toLowerCase()));
                    }

                    // Resolved again by name, so the walk continues on the cached or freshly
                    // cloned type rather than on the property's own instance.
                    ret = doGetDataEntityType(ret.getName(), entityTypeCache);
                }
            }

            return (IDataEntityType) ret;
        }
    }

    /**
     * Loads one type through the invoker and clones it, timing the work as metadata cost on the
     * thread's ORMCostStat and under a trace span. With a map, the lower-cased name is looked up
     * first and a loaded clone is stored, so later callers sharing the map get that same instance;
     * without a map, every call loads and clones again.
     */
    private static IDataEntityType doGetDataEntityType(String entityName, Map<String, IDataEntityType> entityTypeCache) {
        IDataEntityType type;
        ORMCostStat stat;
        if (entityTypeCache != null) {
            String key = entityName.toLowerCase();
            type = (IDataEntityType)entityTypeCache.get(key);
            if (type == null) {
                stat = ORMCostStat.get().beginMeta();

                try {
                    TraceSpan ts = Tracer.create("ORM", "getDataEntityType");
                    Throwable primaryError = null;

                    try {
                        type = ormEntityInvoker.getDataEntityType(entityName);
                        type = (IDataEntityType)type.clone();
                        entityTypeCache.put(key, type);
                    } catch (Throwable e) {
                        primaryError = e;
                        throw e;
                    } finally {
                        if (ts != null) {
                            if (primaryError != null) {
                                try {
                                    ts.close();
                                } catch (Throwable closeError) {
                                    primaryError.addSuppressed(closeError);
                                }
                            } else {
                                ts.close();
                            }
                        }

                    }
                } catch (CloneNotSupportedException e) {
                    // Clone failures are wrapped separately so they are not reported as a missing
                    // entity; other exceptions from the invoker become EntityNotExistsException
                    // carrying the entity name.
                    throw new RuntimeException("clone error ", e);
                } catch (Exception e) {
                    throw new EntityNotExistsException("Entity " + entityName + " get error: " + e.getMessage(), e);
                } finally {
                    // endMeta runs on every path so the metadata count and elapsed time stay
                    // paired with beginMeta.
                    stat.endMeta();
                }
            }

            return type;
        } else {
            stat = ORMCostStat.get().beginMeta();

            try {
                TraceSpan ts = Tracer.create("ORM", "getDataEntityType");
                Throwable primaryError = null;

                IDataEntityType result;
                try {
                    DynamicObjectType dataEntityType = ormEntityInvoker.getDataEntityType(entityName);
                    type = (IDataEntityType)dataEntityType.clone();
                    result = type;
                } catch (Throwable e) {
                    primaryError = e;
                    throw e;
                } finally {
                    if (ts != null) {
                        if (primaryError != null) {
                            try {
                                ts.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            ts.close();
                        }
                    }

                }

                return result;
            } catch (Exception e) {
                // Without a map, any Exception, including a failed lookup, is wrapped under the
                // same clone error message.
                throw new RuntimeException("clone error ", e);
            } finally {
                stat.endMeta();
            }
        }
    }

    /**
     * Tells whether the current account runs with one language; the result is false whenever the
     * switch is off.
     */
    public static boolean useSingleLang() {
        if (!enableSingleLang) {
            return false;
        } else {
            String accountId = RequestContextInfo.get().getAccountId();
            // Misses are computed and stored without locking, so two threads missing at once may
            // both run the query, and the later put wins.
            Boolean b = (Boolean)accountSingleLangCache.get(accountId);
            if (b == null) {
                // a count of 0 is treated as a single language
                int count = ((Integer)DB.query(DBRoute.basedata, "select count(1) c from t_int_enabledlanguage", (rs) -> {
                    rs.next();
                    int c = rs.getInt(1);
                    return c == 0 ? 1 : c;
                })).intValue();
                // Three enabled languages give false; one gives true.
                b = Boolean.valueOf(count == 1);
                accountSingleLangCache.put(accountId, b);
            }

            return b.booleanValue();
        }
    }

    public static void clearUseSingleLangCache() {
        // After clearing, the next useSingleLang call for each account queries the database again.
        accountSingleLangCache.clear();
    }
}
