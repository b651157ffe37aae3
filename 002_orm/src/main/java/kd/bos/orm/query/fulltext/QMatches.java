/*
 * Turns quick-search "ftlike"/"match" filters over several properties and values into ordinary ORM
 * filters. The factory methods pack property names and search values into one string, stored as
 * the filter value, with slot "1" or "2" in the property position; decode reverses that packing.
 * toQParameter groups the requested properties by object path and calls createQFilter for each
 * group, ORing the results. createQFilter uses recordIsESLog and recordIsOriginFilterLog to choose
 * a route. One route builds plain LIKE-style filters. The other asks a full-text engine for
 * matching primary keys and returns an "in" filter on them. TENANTIDS, filled by a configuration
 * observer, limits which tenants may use the ES route.
 */
package kd.bos.orm.query.fulltext;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTValue;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.datasync.query.DtsQueryFactory;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

/**
 * 多个属性多个值的match的处理, 在值中保存match信息
 */
public class QMatches {
  private static Log logger = LogFactory.getLog(QMatches.class);
  /**
   * Tenants allowed on the ES quick-search route, read by recordIsESLog. The observer callback
   * only adds ids, and while the set is empty no tenant qualifies.
   */
  private static Set<String> TENANTIDS = new HashSet<>();
  /**
   * The slot strings stand in the filter's property position to mark an encoded match. With "1"
   * each value is searched whole and values are ORed. With "2" each value is first split on spaces
   * and the pieces of one value are combined together.
   */
  public static final String MATCH_SINGLE_VALUE_PROPERTIES_SOLT = "1";
  public static final String MATCH_MULTI_VALUE_PROPERTIES_SOLT = "2";
  /**
   * Encoded form: properties joined by ',', then '#', then values joined by backspace. For
   * example, properties {name, number} and values {ab, cd} give "name,number#ab\bcd". Property
   * names must not contain '#' or ',', and values must not contain a backspace.
   */
  private static final char DELIM_PROPERTY_VALUE = '#';
  private static final char DELIM_PROPERTY = ',';
  private static final char DELIM_VALUE = '\b';

  static {
    try {
      // Each non-empty config value is split on commas and blank entries are skipped, so "t1,,t2"
      // adds t1 and t2.
      ConfigurationUtil.observeString("quicksearch.tenantids", null, config -> {
        if (StringUtils.isNotEmpty(config)) {
          if (TENANTIDS == null) {
            TENANTIDS = new HashSet<>();
          }
          String[] tenantIds = config.split(",");
          for (String id : tenantIds) {
            if (StringUtils.isNotEmpty(id)) {
              TENANTIDS.add(id);
            }
          }
        }
      });
    } catch (Throwable e) {
      logger.error("init quicksearch.tenantids error", e);
    }
  }

  public static String escapeWildcard(String value) {
    // TODO 搜索有_ %的时，是否要添加转义

    return value;
  }

  /**
   * Carries the decoded properties and values. The two arrays have no length relation, and this
   * class reads the fields directly.
   */
  public static class Match {
    String[] values;
    String[] properties;

    public Match(String[] values, String[] properties) {
      this.values = values;
      this.properties = properties;
    }

    public String[] getValues() {
      return values;
    }

    public String[] getProperties() {
      return properties;
    }
  }

  /**
   * 按空格拆分多值
   * @param value
   * @return
   */
  public static String[] splitMultiValue(String value) {
    // Null or empty input yields one space token instead of an empty array. Input made only of
    // spaces, such as "   ", falls through and yields an empty array.
    if (value == null || value.length() == 0) {
      return new String[] { " " };
    }
    // Splits only on the space character, trimming tokens and dropping empty ones. For example, "
    // ab  cd " gives ["ab", "cd"].
    char[] delim = { ' ' };
    if (delim.length > 0) {
      List<String> ret = new ArrayList<String>();
      String split = new String(delim);
      char[] chs = value.toCharArray();
      StringBuilder token = new StringBuilder();
      int n = chs.length;
      for (int i = 0; i < n; ++i) {
        char ch = chs[i];
        if (split.indexOf(ch) != -1) {
          if (token.toString().trim().length() > 0) {
            ret.add(token.toString().trim());
          }
          token.setLength(0);
        } else {
          token.append(ch);
        }
      }

      // A token still pending after the loop is added only when the last character is not a
      // delimiter. When it is a delimiter, the token was already flushed and reset inside the
      // loop.
      if (split.indexOf(chs[chs.length - 1]) == -1 && token.toString().trim().length() > 0) {
        // 如果结尾 > 的不是分隔符，把token加入到结果列表中
        ret.add(token.toString().trim());
      }
      return ret.toArray(new String[0]);
    } else {
      value = value.trim();
      return value.length() == 0 ? new String[] { " " } : new String[] { value };
    }
  }

  // 值中没有未转义的%时，两端加上%
  public static String appendWildcard(String value) {
    // Null passes through unchanged.
    if (value == null) {
      return null;
    }

    boolean hasWildKey = false;
    char[] chs = value.toCharArray();
    int n = chs.length;
    for (int i = 0; i < n; ++i) {
      char ch = chs[i];
      // A '%' counts as a wildcard unless the character before it is a backslash. So "a\%b"
      // becomes "%a\%b%", while "ab%" is returned unchanged.
      if ((ch == '%') && (i == 0 || chs[i - 1] != '\\')) {
        hasWildKey = true;
        break;
      }
    }

    if (!hasWildKey) {
      return '%' + value + '%';
    } else {
      return value;
    }
  }

  public static QFilter ftlike(String[] values, String... properties) {
    // Creates no hint, so the origin-filter route falls back to wrapping values in wildcards.
    return new QFilter(MATCH_SINGLE_VALUE_PROPERTIES_SOLT, "ftlike", encodeMatch(new Match(values, properties)));
  }

  public static QFilter ftlike(String[] values, boolean leftMatch, String... properties) {
    // The hint picks starts-with or contains matching when createOriginFilter builds the database
    // filter.
    QFilter filter = new QFilter(MATCH_SINGLE_VALUE_PROPERTIES_SOLT, "ftlike", encodeMatch(new Match(values, properties)));
    if (leftMatch) {
      filter.setQFilterHint(QFilterHint.FTLIKE_STARTWITH);
    } else {
      filter.setQFilterHint(QFilterHint.FTLIKE_CONTAINS);
    }
    return filter;
  }

  public static QFilter ftlikeMultiValue(String[] values, String... properties) {
    // Slot "2" makes createQFilter and createOriginFilter split each value on spaces.
    return new QFilter(MATCH_MULTI_VALUE_PROPERTIES_SOLT, "ftlike", encodeMatch(new Match(values, properties)));
  }

  // just for compatibility.
  @Deprecated
  public static QFilter match(String[] values, String... properties) {
    // Uses the same encoding under the "match" operator, which isFtlike does not recognise.
    return new QFilter(MATCH_SINGLE_VALUE_PROPERTIES_SOLT, "match", encodeMatch(new Match(values, properties)));
  }

  @Deprecated
  public static QFilter matchMultiValue(String[] values, String... properties) {
    return new QFilter(MATCH_MULTI_VALUE_PROPERTIES_SOLT, "match", encodeMatch(new Match(values, properties)));
  }

  /**
   * 判断该过滤器是否为ftlike
   * @param matchFilter
   * @return
   */
  public static boolean isFtlike(QFilter matchFilter) {
    // The compare operator is checked case-insensitively, and filters whose value is an expression
    // are excluded.
    return !matchFilter.isExpressValue() && "ftlike".equals(matchFilter.getCP().toLowerCase(Locale.ENGLISH));
  }

  /**
   * 获取过滤器中的字段
   * @param matchFilter
   * @return
   */
  public static String[] getMatchProperties(QFilter matchFilter) {
    // The value must be in encoded form and contain '#'. Without it, decode's substring call
    // throws StringIndexOutOfBoundsException.
    return decode(String.valueOf(matchFilter.getValue())).properties;
  }

  /**
   * 判断是ftlike过滤器且包含多个查询字段
   * @param matchFilter
   * @return
   */
  public static boolean isMultiPropertiesMatch(QFilter matchFilter) {
    // True only for an ftlike filter with a slot property whose decoded value lists more than one
    // property. For example, "a,b#x" gives true and "a#x" gives false.
    if(isFtlike(matchFilter) && isMatchSolt(matchFilter.getProperty())) {
      Match m = decode(String.valueOf(matchFilter.getValue()));
      return (m.properties != null && m.properties.length > 1) ? true : false;
    }
    return false;
  }

  public static Object[] queryPropertyValueByPKs(String entityName, String propertyName, Object[] pks, QContext ctx) {
    return QFullTextQuery.db(ctx.getEntityTypeCache()).queryPropertyValueByPKs(entityName, propertyName, pks);
  }

  /**
   * 将ftlike过滤器翻译成查询参数
   * @param ctx
   * @param rootObjName
   * @param matchFilterPropertyExpressInfo
   * @param matchFilter
   * @return
   */
  public static QParameter toQParameter(QContext ctx, String rootObjName, Object matchFilterPropertyExpressInfo,
      QFilter matchFilter) {
    // The slot decides whether the original value is an encoded Match or a plain single value on
    // the filter's own property.
    final boolean isMatchSolt = isMatchSolt(matchFilter.getProperty());

    // A non-slot filter without property expression info cannot be resolved to an object path, so
    // it is rejected.
    if (matchFilterPropertyExpressInfo == null && !isMatchSolt) {
      throw new RuntimeException(BosRes.get("bos-ormengine", "QMatches_0","ftlike\u7684\u5c5e\u6027\u4e0d\u6b63\u786e.",new Object[]{null}));
    }

    // The root name is lowercased so the object-path keys built below match the lowercase paths
    // used for entity lookups.
    rootObjName = rootObjName.toLowerCase(Locale.ENGLISH);
    Match m;
    if(isMatchSolt) {
      m = QMatches.decode(String.valueOf(matchFilter.getOriginValue()));
    } else {
      m = new Match(new String[] { String.valueOf(matchFilter.getOriginValue()) }, new String[] { matchFilter.getProperty() });
    }
    QFullTextQuery db_fq = QFullTextQuery.db(ctx.getEntityTypeCache());

    Map<String, Set<String>> objectPropertyMap = new HashMap<>();
    // Groups properties by owning object. For root "bd_material" and properties {"name",
    // "group.name", "group.number"}, the map becomes {"bd_material": {name}, "bd_material.group":
    // {name, number}}.
    for (String p : m.properties) {
      int pos = p.lastIndexOf('.');
      String fullObjectName, property;
      if (pos == -1) {
        fullObjectName = rootObjName;
        property = p;
      } else {
        fullObjectName = rootObjName + '.' + p.substring(0, pos).toLowerCase(Locale.ENGLISH);
        property = p.substring(pos + 1);
      }

      Set<String> ps = objectPropertyMap.get(fullObjectName);
      if (ps == null) {
        ps = new HashSet<>();
        objectPropertyMap.put(fullObjectName, ps);
      }
      ps.add(property.toLowerCase());
    }
    boolean isMultiValue = isMultiValueMatchSolt(matchFilter.getProperty());

    QFilter ret = null;
    // Builds one filter per object path and ORs them, so a record matches when any path matches.
    // HashMap iteration leaves the OR order unspecified.
    for (Map.Entry<String, Set<String>> entry : objectPropertyMap.entrySet()) {
      QFilter f = createQFilter(ctx, rootObjName, entry.getKey(), entry.getValue(), m.values, db_fq, isMultiValue, matchFilter);
      ret = ret == null ? f : ret.or(f);
    }

    if (ret == null) {
      throw new IllegalArgumentException("QFilter cannot be null: " + matchFilter);
    }

    QParameter qp = ret.toQParameter(ctx);
    // Keeps the rewritten filter on the parameter alongside its translated form.
    qp.setMatchTransferQFilter(ret);
    return qp;
  }

  private static QFilter createQFilter(QContext ctx, String rootObjName, String fullObjectName, Set<String> properties, String[] values,
      QFullTextQuery dbq, boolean isMultiValue, QFilter matchFilter) {

    // The resolved entity name keys all full-text, custom-sync and DTS configuration lookups
    // below.
    String entityName = getEntityName(ctx, fullObjectName);
    boolean fullTextOrmEnable = QFullTextQuery.isFullTextEnable();
    boolean fullTextCustSyncEnable = FullTextFactory.getFullTextCustSyncQuery().isConfigFullText(entityName);
    boolean dtsQueryEnable = DataSyncAgent.isQueryEnable(entityName);
    // The quicksearch.log system property sets the level, "error" or anything else meaning info,
    // of the origin-filter notice.
    String qsInfoLog = System.getProperty("quicksearch.log", "info");
    // check whether from es
    StringBuilder builder = new StringBuilder();
    // The builder collects the reason the ES route was or was not chosen, and that reason is
    // logged at info on every call.
    boolean isESSearch = recordIsESLog(properties, entityName, dtsQueryEnable, fullTextOrmEnable, fullTextCustSyncEnable, builder);
    logger.info(builder.toString());
    // With haveDbMatchProperty fixed to false, the origin filter is used exactly when neither the
    // ES route nor custom sync applies.
    boolean isOriginFilter = recordIsOriginFilterLog(qsInfoLog, isESSearch,fullTextCustSyncEnable,false);
    if (isOriginFilter) {
      return returnOriginQFilter(ctx, fullObjectName, matchFilter, rootObjName, properties, values, isMultiValue);
    }

    EntityItem ei = ctx.getEntityItem(fullObjectName);
    Set<Object> idSet = new HashSet<>();
    FTFilter combileFilter = null;
    // The built-in full-text index counts only when it is enabled and the entity's index data is
    // marked as synced.
    boolean fullTextOrmDataReady = fullTextOrmEnable && ei.entityType.isFullIndexDataSynced();
    Lang lang = ctx.getORMHint().getLang();
    if (fullTextOrmDataReady || fullTextCustSyncEnable || isESSearch) {
      // parse each property
      for (String property : properties) {
        IDataEntityProperty peropertyType = ei.getPropertyItem(property).getPropertyType();
        boolean isLangProperty = ORMConfiguration.isMultiLangPropertyType(peropertyType);
        // In multi-value mode each value's space-separated pieces go into one FTValue without
        // setOr. Separate values and properties are still joined with or.
        if (isMultiValue) {
          for (String value : values) {
            String[] andVS = splitMultiValue(value);
            combileFilter = add2Filter(andVS, combileFilter, property, peropertyType, isLangProperty, false, lang);
          }
        } else {
          combileFilter = add2Filter(values, combileFilter, property, peropertyType, isLangProperty, true, lang);
        }
      }
      // query full text to filter.
      if (combileFilter != null) {
        String[] ids;
        // Engine priority: custom sync first, then the entity's DTS query, then the built-in
        // full-text query.
        if (fullTextCustSyncEnable) {
          ids = FullTextFactory.getFullTextCustSyncQuery().query(entityName, combileFilter);
        } else {
          if (dtsQueryEnable) {
            FullTextQuery fq = DtsQueryFactory.getFullTextQuery(entityName);
            ids = fq.query(entityName, combileFilter);
          } else {
            FullTextQuery fq = QFullTextQuery.ft();
            ids = fq.query(entityName, combileFilter);
          }
        }
        // Ids are converted to Long unless the primary key is a String. Long.valueOf throws
        // NumberFormatException on a non-numeric id.
        if (ei.entityType.getPrimaryKey().getPropertyType() != String.class) {
          for (String id : ids) {
            idSet.add(Long.valueOf(id));
          }
        } else {
          for (String id : ids) {
            idSet.add(id);
          }
        }
      }
    } else {

      for (String property : properties) {
        IDataEntityProperty peropertyType = ei.getPropertyItem(property).getPropertyType();
        boolean isLangProperty = ORMConfiguration.isMultiLangPropertyType(peropertyType);

        IDataEntityType dt;
        // Prefers the entity type registered under entityName and falls back to the item's own
        // type when that lookup throws.
        try {
          dt = ORMConfiguration.innerGetDataEntityType(entityName, ctx.getEntityTypeCache());
        } catch (Exception e) {
          logger.error("get entityType error", e);
          dt = ei.entityType;
        }
        Object[] ids;
        if (isLangProperty) {
          ids = dbq.queryLang(dt, property, lang, values, isMultiValue, false, matchFilter);
        } else {
          ids = dbq.queryNormal(dt, property, values, isMultiValue, false, matchFilter);
        }

        // Ids from every property go into one set, so a record matching several properties appears
        // once.
        for (Object id : ids) {
          idSet.add(id);
        }
      }
    }

    // Child objects filter on their path relative to the root, so "bd_material.group" gives "group
    // in ids", while the root filters on "id". With no matches the set is empty.
    if (fullObjectName.startsWith(rootObjName + ".")) {
      return new QFilter(fullObjectName.substring((rootObjName + ".").length()), "in", idSet);
    } else {
      return new QFilter("id", "in", idSet);
    }
  }

  /**
   * 匹配传入需要搜索的字段是否包含在全文索引配置字段中
   * @param properties 需要搜索的字段
   * @param entityName
   * @return true代表properties中所有的字段，都在配置字段中，就可以从ES查询，否则从数据库查询，不能用ES查询
   */
  private static boolean hasEsFields(Set<String> properties, String entityName, StringBuilder build) {
    // Reads the comma-separated field list configured for quick search. The result is true only
    // when every requested property appears in it, compared exactly. Missing properties are
    // appended to build as "a,b,", and with no configured fields every property is appended and
    // false is returned.
    String fields = DataSyncConfigCache.get().getFieldsByEntityName(entityName, "quicksearch");
    Set<String> fieldSet = new HashSet<>();
    if (fields != null && !"".equals(fields)) {
      for (String field : fields.split(",")) {
        if (field != null && !"".equals(field)) {
          fieldSet.add(field);
        }
      }
      boolean containsAll = true;
      for (String field : properties) {
        if (!fieldSet.contains(field)) {
          build.append(field).append(",");
          containsAll = false;
        }
      }
      return containsAll;
    } else {
      for (String field : properties) {
        build.append(field).append(",");
      }
    }
    return false;

  }

  /**
   * For an entry entity, climbs the path until a non-entry ancestor is reached. The name is then
   * that ancestor's entity name plus the remaining path, so a root named "sal_order" with path
   * "root.entry" gives "sal_order.entry". Basedata uses its own type name, and other objects use
   * the item's full object name.
   */
  private static String getEntityName(QContext ctx, String fullObjectName) {
    String entityName;
    String[] segs = fullObjectName.split("\\.");
    if (segs.length == 0) {
      entityName = segs[0];
    } else {
      String aloneFullObjectName = fullObjectName;
      EntityItem ei = ctx.getEntityItem(aloneFullObjectName);
      if (ORMConfiguration.isEntryEntityType(ei.entityType)) {
        do {
          aloneFullObjectName = aloneFullObjectName.substring(0, aloneFullObjectName.lastIndexOf('.'));
          ei = ctx.getEntityItem(aloneFullObjectName);
        } while (ORMConfiguration.isEntryEntityType(ei.entityType));
        entityName = ei.entityType.getName() + fullObjectName.substring(aloneFullObjectName.length());
      } else if (ORMConfiguration.isBasedata(ei.entityType)) {
        entityName = ei.entityType.getName();
      } else {
        entityName = ei.getFullObjectName();
      }
    }
    return entityName;
  }

  /**
   * Builds a LIKE filter for one property. Multi-language properties take the context language,
   * and other properties use a data type derived from the property class. valueOR marks the values
   * as alternatives, and the new filter is ORed onto the combined filter.
   */
  private static FTFilter add2Filter(String[] values, FTFilter combileFilter, String property, IDataEntityProperty peropertyType,
      boolean isLangProperty, boolean valueOR, Lang lang) {
    FTValue ftValue;
    if (isLangProperty) {
      ftValue = FTValue.lang(lang, values);
    } else {
      ftValue = FTValue.normal(toFTDataType(peropertyType), Arrays.asList(values).toArray());
    }

    if (valueOR) {
      ftValue.setOr();
    }

    FTFilter ftFilter = new FTFilter(property, FTCompare.LIKE, ftValue);
    combileFilter = combileFilter == null ? ftFilter : combileFilter.or(ftFilter);
    // search pinyin ?
    List<String> pyValueList = null;
    // Values made only of ASCII letters are also collected for a pinyin LIKE filter on the same
    // property, which is passed to or on the combined filter.
    for (String value : values) {
      if (mayBePinyin(value)) {
        if (pyValueList == null) {
          pyValueList = new ArrayList<String>();
        }
        pyValueList.add(value);
      }
    }

    if (pyValueList != null) {
      ftValue = FTValue.pinyin(pyValueList.toArray(new String[pyValueList.size()]));
      if (valueOR) {
        ftValue.setOr();
      }
      // add or
      combileFilter.or(new FTFilter(property, FTCompare.LIKE, ftValue));
    }
    return combileFilter;
  }

  /**
   * Builds database filters for each property and value on the path relative to the root, using
   * the compare operator that ORMUtil.getCP gives for the entity type. Without a hint,
   * effective-dated types always get %v%, and other types go through appendWildcard. For example,
   * multi-value "ab cd" on name gives (name like %ab%) and (name like %cd%). With no properties or
   * values the result is null.
   */
  private static QFilter createOriginFilter(String rootObjName, String fullObjectName, Set<String> properties, String[] values,
      boolean isMultiValue, IDataEntityType dataEntityType, QFilter matchFilter) {

    QFilter ret = null;
    for (String property : properties) {
      String cp = ORMUtil.getCP(dataEntityType);
      for (String value : values) {
        String objectProperty;
        if (rootObjName.equals(fullObjectName)) {
          objectProperty = property;
        } else {
          objectProperty = fullObjectName.substring(rootObjName.length() + 1) + '.' + property;
        }

        if (isMultiValue) {
          String[] andVS = QMatches.splitMultiValue(value);
          QFilter f = null;
          for (String v : andVS) {
            QFilter ff;
            if (ORMUtil.isFtlikeStartWith(matchFilter.getQFilterHint())) {
              ff = new QFilter(objectProperty, cp, v, QFilterHint.STARTWITH);
            } else if (ORMUtil.isFtlikeContains(matchFilter.getQFilterHint())) {
              ff = new QFilter(objectProperty, cp, v, QFilterHint.CONTAINS);
            } else {
              v = ORMUtil.isEffective(dataEntityType) ? '%' + v + '%' : QMatches.appendWildcard(v);
              ff = new QFilter(objectProperty, cp, v);
            }
            f = f == null ? ff : f.and(ff);
          }
          ret = ret == null ? f : ret.or(f);
        } else {
          final QFilter f;
          if (ORMUtil.isFtlikeStartWith(matchFilter.getQFilterHint())) {
            f = new QFilter(objectProperty, cp, value, QFilterHint.STARTWITH);
          } else if (ORMUtil.isFtlikeContains(matchFilter.getQFilterHint())) {
            f = new QFilter(objectProperty, cp, value, QFilterHint.CONTAINS);
          } else {
            value = ORMUtil.isEffective(dataEntityType) ? '%' + value + '%' : QMatches.appendWildcard(value);
            f = new QFilter(objectProperty, cp, value);
          }

          ret = ret == null ? f : ret.or(f);
        }
      }
    }
    return ret;
  }

  /**
   * True only when every character is an ASCII letter, so "zhang" is true and "zhang3" is false.
   * An empty string also returns true because the loop never runs.
   */
  private static boolean mayBePinyin(String value) {
    for (char ch : value.toCharArray()) {
      if (ch >= 'a' && ch <= 'z') {
        continue;
      } else if (ch >= 'A' && ch <= 'Z') {
        continue;
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Integers map to LONG. Any other Number subclass or float/double maps to FLOAT, Date subclasses
   * map to DATE, and everything else, including Boolean, maps to STRING.
   */
  private static FTDataType toFTDataType(IDataEntityProperty peropertyType) {
    Class<?> cls = peropertyType.getPropertyType();
    if (cls == String.class || cls == ILocaleString.class) {
      return FTDataType.STRING;
    } else if (cls == Long.class || cls == long.class) {
      return FTDataType.LONG;
    } else if (cls == Integer.class || cls == int.class) {
      return FTDataType.LONG;
    } else if (Number.class.isAssignableFrom(cls) || cls == float.class || cls == double.class) {
      return FTDataType.FLOAT;
    } else if (Date.class.isAssignableFrom(cls)) {
      return FTDataType.DATE;
    } else {
      return FTDataType.STRING;
    }
  }

  /**
   * Both arrays must be non-null. Empty values give "props#", which decodes back to one empty
   * value.
   */
  private static String encodeMatch(Match m) {
    StringBuilder sb = new StringBuilder(64);
    int n = m.properties.length;
    for (int i = 0; i < n; ++i) {
      if (i > 0)
        sb.append(DELIM_PROPERTY);
      sb.append(m.properties[i]);
    }
    sb.append(DELIM_PROPERTY_VALUE);
    int n1 = m.values.length;
    for (int i = 0; i < n1; ++i) {
      if (i > 0)
        sb.append(DELIM_VALUE);
      sb.append(m.values[i]);
    }

    return sb.toString();
  }

  public static String _encodeMatch(Match m) {
    return encodeMatch(m);
  }

  private static boolean isMatchSolt(String propertySolt) {
    return MATCH_SINGLE_VALUE_PROPERTIES_SOLT.equals(propertySolt) || MATCH_MULTI_VALUE_PROPERTIES_SOLT.equals(propertySolt);
  }

  private static boolean isMultiValueMatchSolt(String propertySolt) {
    return MATCH_MULTI_VALUE_PROPERTIES_SOLT.equals(propertySolt);
  }

  public static boolean __isMultiValueMatchSolt(String propertySolt) {
    return isMultiValueMatchSolt(propertySolt);
  }

  public static boolean _isMatchSolt(String propertySolt) {
    return isMatchSolt(propertySolt);
  }

  /**
   * Splits at the first '#', so values may contain '#' but properties may not. String.split drops
   * trailing empty pieces, so "a#x\b" decodes to values ["x"].
   */
  private static Match decode(String s) {
    int p = s.indexOf(DELIM_PROPERTY_VALUE);
    String[] properties = s.substring(0, p).split(String.valueOf(DELIM_PROPERTY));
    String[] values = s.substring(p + 1).split(String.valueOf(DELIM_VALUE));
    return new Match(values, properties);
  }
  
  public static Match __decode(String s) {
    return decode(s);
  }

  // 不论单值还是多值都用这个方法
  public static Match __decode(QFilter qFilter) {
    String property = qFilter.getProperty();
    String value = String.valueOf(qFilter.getOriginValue());
    if (QMatches._isMatchSolt(property)) {
      return decode(value);
    }
    return new Match(new String[] { value }, new String[] { qFilter.getProperty() });
  }

  /**
   * 记录查询语句从es中查
   * @param properties
   * @param entityName
   * @param dtsQueryEnable
   * @param fullTextOrmEnable
   * @param fullTextCustSyncEnable
   * @param builder
   * @return
   */
  public static boolean recordIsESLog(Set<String> properties, String entityName, boolean dtsQueryEnable, boolean fullTextOrmEnable, boolean fullTextCustSyncEnable, StringBuilder builder) {
    // Checks are made in order, and the first failure appends its reason and returns false: quick
    // search enabled, tenant listed, DTS query enabled, all properties synced to ES, full-text
    // enabled. On success the builder is cleared and replaced by a success message.
    boolean isEsQuery = ESAdapterContext.isEsQuery();
    builder.append("quicksearch-query not query from es");
    if (!isEsQuery) {
      builder.append(":quicksearch.enable=false");
      return false;
    }
    String tenantId = RequestContext.get().getTenantId();
    if (CollectionUtils.isEmpty(TENANTIDS) || !TENANTIDS.contains(tenantId)) {
      builder.append(" : the current tenant not open quick search,you must config quicksearch.tenantids");
      return false;
    }
    if (!dtsQueryEnable) {
      reocrdDtsQueryEnable(builder, entityName);
      return false;
    }
    StringBuilder build = new StringBuilder();
    boolean contaisFields = QMatches.hasEsFields(properties, entityName, build);
    // 通过dts配置中的配置字段来判断是否已同步字段到es
    if (!contaisFields) {
      builder.append(":some properties not sync to es ->").append(build).append(" ; entity->").append(entityName);
      return false;
    }
    if (!fullTextOrmEnable) {
      recordEnableFT(builder);
      return false;
    }
    builder.setLength(0);
    if (fullTextCustSyncEnable) {
      builder.append("quicksearch-query from self define sync project");
    } else {
      builder.append("quicksearch-query from es").append(",entity->").append(entityName);
    }
    return true;
  }

  /**
   * 判断es的配置
   * @param builder
   */
  private static void recordEnableFT(StringBuilder builder) {
    // Only explains why full-text is off and never changes configuration. The setting is parsed as
    // Properties text, and a missing "enable" key defaults to true. If parsing fails the error is
    // logged and enable stays true. The ft.enable system property is checked before the enable
    // flag.
    String configValue = System.getProperty("elasticsearch.server.quicksearch");
    if (StringUtils.isEmpty(configValue)) {
      builder.append(":elasticsearch.server.quicksearch is empty");
    } else {
      Properties prop = new Properties();
      StringReader reader = new StringReader(configValue);
      try {
        prop.load(reader);
      } catch (IOException e) {
        logger.error("key:elasticsearch.server.quicksearch" + "value:" + configValue + "," + e.getMessage());
      }
      String enableStr = prop.getProperty("enable");
      if (StringUtils.isEmpty(enableStr)) {
        // 默认开启es
        enableStr = "true";
      }
      if (!"true".equals(System.getProperty("ft.enable", "true"))) {
        builder.append(":ft.enable = false");
        return;
      }
      if (!Boolean.parseBoolean(enableStr)) {
        builder.append(": elasticsearch.server.quicksearch 's property enable =false");
      }
    }
  }

  /**
   * 判断dts的配置
   * @param builder
   * @param entityName
   */
  private static void reocrdDtsQueryEnable(StringBuilder builder, String entityName) {
    // Reports the first reason DTS querying is unavailable. Boolean.getBoolean is true only when
    // the system property equals "true", so the all-account switch defaults to off and the
    // per-account check then decides.
    if (!Boolean.parseBoolean(System.getProperty("dts.sync.enable", "true"))) {
      builder.append(": dts.sync.enable = false");
      return;
    }
    if (!Boolean.getBoolean("dts.sync.allAccount.enable") && !DtsAccountPower.isAccountDtsEnable()) {
      builder.append(": dts.sync.allAccount.enable = false && current account isdtsenable=false");
      return;
    }
    if (!Boolean.parseBoolean(System.getProperty("dts.query.enable", "true"))) {
      builder.append(": dts.query.enable = false");
      return;
    }
    builder.append(": the entity [").append(entityName).append("] has not config data sync ");
  }

  /**
   * 记录实体从数据库中查询
   * @param qsInfoLog
   * @param isESSearch
   * @param fullTextCustomSyncEnable
   * @param haveDbMatchProperty
   * @return
   */
  private static boolean recordIsOriginFilterLog(String qsInfoLog, boolean isESSearch, boolean fullTextCustomSyncEnable, boolean haveDbMatchProperty) {
    // For example, isESSearch=false and custom sync false gives true and logs "execute origin
    // qFilter" at the configured level.
    boolean isOriginQFilter = !isESSearch && !fullTextCustomSyncEnable && !haveDbMatchProperty;
    if (isOriginQFilter) {
      if ("error".equalsIgnoreCase(qsInfoLog)) {
        logger.error("execute origin qFilter");
      } else {
        logger.info("execute origin qFilter");
      }
    }
    return isOriginQFilter;
  }
  /**
   * 将数组中的属性值转换为小写
   * @param originValues
   * @return
   */
  private static String[] convertStringArrayToLowerCase(String[] originValues) {
    if (originValues == null || originValues.length == 0) {
      return originValues;
    }
    String[] lowerCase = new String[originValues.length];
    for (int i = 0; i < originValues.length; i++) {
      lowerCase[i] = originValues[i] == null ? originValues[i] : originValues[i].toLowerCase(Locale.ENGLISH);
    }
    return lowerCase;
  }

  /**
   * 生成查询数据库中的原始语句
   * @param ctx
   * @param fullObjectName
   * @param matchFilter
   * @param rootObjName
   * @param properties
   * @param values
   * @param isMultiValue
   * @return
   */
  private static QFilter returnOriginQFilter(QContext ctx, String fullObjectName, QFilter matchFilter, String rootObjName,
      Set<String> properties, String[] values, boolean isMultiValue) {
    // Uses the item's entity type, and falls back to looking up the type by full object name when
    // the item or its type is absent.
    EntityItem entityItem = ctx.getEntityItem(fullObjectName);
    IDataEntityType dt;
    if (entityItem != null) {
      dt = entityItem.entityType;
      if (dt == null) {
        dt = ORMConfiguration.innerGetDataEntityType(fullObjectName, ctx.getEntityTypeCache());
      }
    } else {
      dt = ORMConfiguration.innerGetDataEntityType(fullObjectName, ctx.getEntityTypeCache());
    }
    // CONTAINS提示时直接复制原过滤器
    if (ORMUtil.isContains(matchFilter.getQFilterHint())) {
      return matchFilter.__copy(false);
    }
    return createOriginFilter(rootObjName, fullObjectName, properties, values, isMultiValue, dt, matchFilter);
  }
}
