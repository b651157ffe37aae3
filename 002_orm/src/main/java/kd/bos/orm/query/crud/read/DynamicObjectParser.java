/*
 * Builds a tree of DynamicObject instances from the flat rows of a query result, where a column
 * alias such as "entry.material.name" names property "name" of the object at path
 * "entry.material". The constructor groups columns by object path, records each alias's column
 * index and then, through initEntityType, creates one DynamicObjectType per path and maps every
 * selected column to a property slot. parse merges rows that share a primary key into one object,
 * then recurses into each child path with that object's rows. All reads go through one shared row
 * iterator whose pendingRow carries the row that ended a page, so parsePage can call parse
 * repeatedly on the same instance.
 */
package kd.bos.orm.query.crud.read;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDExceptionKit;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class DynamicObjectParser
{
  /**
   * Pairs the metadata type of an object path with the DynamicObjectType its objects are built
   * from; createEntityType usually makes the second a clone of the first.
   */
  private static class SelectEntityType
  {
    IDataEntityType entityType;
    DynamicObjectType dt;
  }

  /**
   * One object built by parse together with every row carrying its primary key; those rows are
   * parsed again for the object's child paths.
   */
  private static class ObjectRowSet
  {
    DynamicObject obj;
    List<Object[]> rows;
  }

  /**
   * Minimal singly linked node that keeps built objects in the order of their first row, for the
   * child-path pass of parse.
   */
  private static class FastLinkedList<T>
  {
    T value;
    FastLinkedList<T> next;

    FastLinkedList(T value)
    {
      this.value = value;
    }
  }

  private static final int parserMaxSize = 2000000;
  private final DBRoute dbRoute;
  private final Iterator<Object[]> rowIter;
  /**
   * Row already read from the data set that starts an object beyond the page limit; rowIter
   * returns it before reading further.
   */
  private Object[] pendingRow;
  /**
   * Keyed by object path, with "" for the root; TreeMap order puts "" first and every path before
   * its longer children, so initEntityType always finds a parent's entry in selectEntityTypeMap
   * before it reaches the child.
   */
  private final Map<String, List<FieldItem>> selectFieldMap = new TreeMap();
  private final Map<String, SelectEntityType> selectEntityTypeMap = new HashMap();

  /**
   * Lowercase column alias to its position in each row array.
   */
  private final Map<String, Integer> colNameIndexMap = new HashMap(16);
  private final ORMOptimization optimization;
  private final ORMHint hint;
  private final MultiBaseDataFilterValue multi;

  /**
   * The route is built from the DB route key of the entity named entityName; a non-null multi
   * makes its join property resolve to the base data type it names.
   */
  public DynamicObjectParser(DataSet ds, String entityName, Map<String, IDataEntityType> entityTypeCache, ORMOptimization optimization, ORMHint hint, MultiBaseDataFilterValue multi)
  {
    this(new DBRoute(ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache).getDBRouteKey()), ds.iterator(), ds.getRowMeta(), entityName, entityTypeCache, optimization, hint, multi);
  }

  public DynamicObjectParser(DataSet ds, String entityName, Map<String, IDataEntityType> entityTypeCache, ORMOptimization optimization, ORMHint hint)
  {
    this(new DBRoute(ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache).getDBRouteKey()), ds, entityName, entityTypeCache, optimization, hint);
  }

  public DynamicObjectParser(DBRoute dbRoute, DataSet ds, String entityName, Map<String, IDataEntityType> entityTypeCache, ORMOptimization optimization, ORMHint hint) {
    this(dbRoute, ds.iterator(), ds.getRowMeta(), entityName, entityTypeCache, optimization, hint);
  }

  public DynamicObjectParser(DBRoute dbRoute, Iterator<Row> iter, RowMeta rowMeta, String entityName, Map<String, IDataEntityType> entityTypeCache, ORMOptimization optimization, ORMHint hint)
  {
    this(dbRoute, iter, rowMeta, entityName, entityTypeCache, optimization, hint, null);
  }

  /**
   * Returns the type that objects of one path are built from, named after the path's property so
   * it matches the parent's property name; any failure is rethrown as a runtime exception.
   */
  private DynamicObjectType createEntityType(IDataEntityType entityType, String entityName) {
    try
    {
      DynamicObjectType dt;
      // For an entry type the item type is taken from a clone of the owning bill, one level up or
      // two for an entry nested in an entry, so the result stays linked to a cloned parent.
      if (ORMConfiguration.isEntryEntityType(entityType))
      {
        if (ORMConfiguration.isEntryEntityType(entityType.getParent())) {
          IDataEntityType billDT = ORMConfiguration.cloneDataEntityType(entityType.getParent().getParent());
          billDT = (IDataEntityType)((ICollectionProperty)billDT.getProperties().get(entityType.getParent().getName())).getItemType();
          dt = (DynamicObjectType)((ICollectionProperty)billDT.getProperties().get(entityType.getName())).getItemType();
        } else {
          IDataEntityType billDT = ORMConfiguration.cloneDataEntityType(entityType.getParent());
          dt = (DynamicObjectType)((ICollectionProperty)billDT.getProperties().get(entityType.getName())).getItemType();
        }
      } else {
        if (ORMConfiguration.isMulBasedata(entityType))
        {
          // Multi-basedata types are not cloned, so the setName below and any properties
          // registered later change this same instance.
          dt = (DynamicObjectType)entityType;
        }
        else dt = (DynamicObjectType)ORMConfiguration.cloneDataEntityType(entityType);

      }

      dt.setName(entityName);
      // Complex properties of the built type take the complex type of the same-named property on
      // the source entityType.
      for (Iterator propertyIter = dt.getProperties().iterator(); propertyIter.hasNext(); ) { IDataEntityProperty dp = (IDataEntityProperty)propertyIter.next();
        if ((dp instanceof IComplexProperty)) {
          IComplexProperty fullDP = (IComplexProperty)entityType.getProperties().get(dp.getName());
          if (fullDP != null)
            ((DynamicComplexProperty)dp).setComplexType(fullDP.getComplexType());
        }
      }
      return dt;
    } catch (Exception e) {
      throw KDExceptionKit.wrapRuntimeException(e);
    }
  }

  /**
   * Walks the selected paths in sorted order, creates the root type from entityName, merges
   * selected columns into each path's type and creates a SelectEntityType for every direct child
   * path.
   */
  private void initEntityType(String entityName, Map<String, IDataEntityType> entityTypeCache) {
    for (Map.Entry<String, List<FieldItem>> entry : selectFieldMap.entrySet()) {
      String fullObjName = (String)entry.getKey();
      List<FieldItem> fieldItems = (List<FieldItem>)entry.getValue();

      SelectEntityType set = null;

      if (fullObjName.length() == 0) {
        set = new SelectEntityType();
        set.entityType = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
        set.dt = createEntityType(set.entityType, entityName);
        selectEntityTypeMap.put("", set);
      } else {
        set = (SelectEntityType)selectEntityTypeMap.get(fullObjName);
      }

      mergeSimpleProperty(fieldItems, set);

      for (String subFullObjName : getSubFullObjNameList(fullObjName)) {
        SelectEntityType subSET = new SelectEntityType();

        String propertyName = null;
        if (fullObjName.length() == 0)
          propertyName = subFullObjName;
        else {
          // A child path's property name is its last segment, e.g. "entry.material" under "entry"
          // gives "material".
          propertyName = subFullObjName.substring(fullObjName.length() + 1);
        }

        IDataEntityProperty ptype = (IDataEntityProperty)set.entityType.getProperties().get(propertyName);
        // The multi join path is matched without regard to case and uses the base data type named
        // by multi, whatever the parent property is.
        if ((this.multi != null) && (subFullObjName.equalsIgnoreCase(this.multi.getJoinProperty()))) {
          propertyName = this.multi.getJoinProperty();
          IDataEntityType refEntityType = ORMConfiguration.innerGetDataEntityType(this.multi.getBaseDataName(), entityTypeCache);

          subSET.entityType = refEntityType;
        } else if ((ptype instanceof ICollectionProperty)) {
          // Collection children use the multi-basedata item type or the collection's item type;
          // complex children use their referenced base data type; any other property type, or an
          // unknown name, throws.
          if (ORMConfiguration.isMulBasedataProp(ptype))
            subSET.entityType =  ORMConfiguration.getMulBasedataProp(ptype);
          else if (!( ptype instanceof DynamicLocaleProperty)) {
            subSET.entityType = ((ICollectionProperty)ptype).getItemType();
          }
        }
        else if ((ptype instanceof IComplexProperty)) {
          IDataEntityType refEntityType = ORMConfiguration.innerGetBaseDataEntityType((IComplexProperty)ptype, entityTypeCache);
          subSET.entityType = refEntityType;
        }
        else if (ptype != null)
          throw new IllegalArgumentException("Sub object not support type:" + ptype.getClass().getName());
        else {
          throw new IllegalArgumentException("property '" + propertyName + "' not exists IDataEntityProperty");
        }
        subSET.dt = createEntityType(subSET.entityType, propertyName);
        selectEntityTypeMap.put(subFullObjName, subSET);

        // With a multi filter, each child of the object whose type is named entityName gets a
        // complex property on that type holding the child's type.
        if ((set.entityType.getName().equals(entityName)) && (this.multi != null)) {
          DynamicProperty property = new DynamicComplexProperty(propertyName, propertyName, subSET.dt, false);

          set.dt.addProperty(property);
        }
      }
    }
  }

  /**
   * Gives each selected column the slot number of its property in the path's type: the slot is the
   * property's position in set.entityType, and columns with no matching property are registered as
   * new simple properties on set.dt after all existing ones.
   */
  private void mergeSimpleProperty(final List<FieldItem> fieldItems, SelectEntityType set) {
    try {
      set.dt.setAlias(set.entityType.getAlias());
      DataEntityPropertyCollection ps = set.entityType.getProperties();
      // Collectors.toMap throws on a duplicate key, so two columns with one property name in the
      // same path make this method throw.
      Map<String, FieldItem> fieldItemMap = (Map)fieldItems.stream().collect(Collectors.toMap(item -> item.propertyName, item -> item));

      Set<String> nameSet = new HashSet(ps.size());
      int index = 0;
      for (Iterator propertyIter = ps.iterator(); propertyIter.hasNext(); ) { IDataEntityProperty p = (IDataEntityProperty)propertyIter.next();
        DynamicProperty dp = (DynamicProperty)p;
        String name = dp.getName().toLowerCase();
        nameSet.add(name);
        FieldItem fieldItem = (FieldItem)fieldItemMap.get(name);
        if (fieldItem != null) {
          // The counter advances for every property, matched or not; e.g. properties id, number,
          // name with only name selected give name slot 2.
          fieldItem.index = (index++);
          // Locale-string properties are flagged so parse wraps their values or defers them to a
          // SetLangHandler.
          if (ILocaleString.class.isAssignableFrom(dp.getPropertyType()))
            fieldItem.setLang(dp);
        } else {
          index++;
        }
      }

      for (FieldItem fieldItem : fieldItems)
        if (!nameSet.contains(fieldItem.propertyName.toLowerCase())) {
          // The new property's Java type is derived from the column's data type.
          Class propertyType = ORMUtil.getPropertyType(fieldItem.field.getDataType());

          DynamicSimpleProperty property = new DynamicSimpleProperty(fieldItem.propertyName, propertyType, null);
          set.dt.registerSimpleProperty(property);
          fieldItem.index = (index++);
        }
    }
    catch (Exception e)
    {
      throw KDExceptionKit.wrapRuntimeException(e);
    }
  }

  /**
   * Returns the direct child paths of a path: for "" those without a dot, for "a" those starting
   * "a." whose remainder holds exactly one dot, so "a.b" is included and "a.b.c" is not.
   */
  private List<String> getSubFullObjNameList(String fullObjName)
  {
    List ret = new ArrayList(2);
    for (String subFullObjName : selectFieldMap.keySet()) {
      if (subFullObjName.equals(fullObjName)) {
        continue;
      }
      if (fullObjName.length() == 0) {
        if (getDotCount(subFullObjName) == 0)
          ret.add(subFullObjName);
      }
      else if ((subFullObjName.startsWith(fullObjName + ".")) && 
        (getDotCount(subFullObjName.substring(fullObjName.length())) == 1)) {
        ret.add(subFullObjName);
      }
    }

    return ret;
  }

  private int getDotCount(String s) {
    int c = 0;
    for (char ch : s.toCharArray()) {
      if (ch == '.')
        c++;
    }
    return c;
  }

  /**
   * Adds a column under its object path; calls with a null field only make sure the path exists.
   */
  private void addSelectField(String fullObjName, String fieldName, Field field) {
    boolean exists = true;
    List fields = (List)this.selectFieldMap.get(fullObjName);
    if (fields == null) {
      fields = new ArrayList();
      this.selectFieldMap.put(fullObjName, fields);
      exists = false;
    }
    if (field != null) {
      fields.add(new FieldItem(fieldName, fullObjName, field));
    }
    // a newly seen object path also registers all of its parent paths, down to the root ""
    if (!exists)
      while (true) {
        int dot = fullObjName.lastIndexOf('.');
        if (dot == -1) {
          addSelectField("", null, null);
          return;
        }
        fullObjName = fullObjName.substring(0, dot);
        addSelectField(fullObjName, null, null);
      }
  }

  public DynamicObjectCollection parse(int top)
  {
    return parse(top, false);
  }

  private DynamicObjectCollection parse(int top, boolean loadMultiLang) {
    int max;
    // A positive top caps the number of root objects, zero returns an empty collection without
    // reading rows, and any negative value means no limit (-1).
    if (top > 0) {
      max = top;
    } else {
      max = top == 0 ? 0 : -1;
    }

    try (TraceSpan ts = Tracer.create("ORM", "DynamicObjectParser_parse"))
    {
      List handlers = new LinkedList();
      // Locale handlers are gathered across the whole tree so their values can be fetched in one
      // batch afterwards.
      DynamicObjectCollection ret = parse(this.rowIter, "", null, null, handlers, max, 1, loadMultiLang, this.hint);
      if (loadMultiLang) {
        BatchLocaleValueQuery batchQuery = new BatchLocaleValueQuery();
        batchQuery.batchQueryAndSet(handlers, this.dbRoute, top, this.optimization);
      }
      ORMUtil.clearDirty(ret);
      return ret;
    }
  }

  public Iterator<DynamicObjectCollection> parsePage() {
    return parsePage(this.optimization.getPageSize());
  }

  /**
   * Each call to next builds up to pageSize root objects from the shared iterator; hasNext also
   * sees the pending row left by the previous page.
   */
  public Iterator<DynamicObjectCollection> parsePage(final int pageSize)
  {
    return new Iterator()
    {
      public boolean hasNext() {
        return DynamicObjectParser.this.rowIter.hasNext();
      }

      public DynamicObjectCollection next()
      {
        return DynamicObjectParser.this.parse(pageSize);
      }
    };
  }

  /**
   * Builds the objects of one path from rowIter and appends them to ret, creating ret for parent
   * when null, then fills each object's children from that object's own rows; child calls pass max
   * -1 so they have no limit.
   */
  private DynamicObjectCollection parse(Iterator<Object[]> rowIter, String fullObjName, DynamicObjectCollection ret, DynamicObject parent, List<SetLangHandler> handlers, int max, int initLangRowSize, boolean loadMultiLang, ORMHint hint)
  {
    SelectEntityType set = (SelectEntityType)this.selectEntityTypeMap.get(fullObjName);

    if (ret == null) {
      ret = new DynamicObjectCollection(set.dt, parent);
    }

    // Returns before reading any row, so a zero limit consumes nothing.
    if (max == 0) {
      return ret;
    }
    ret.beginInit();
    Map<Object, ObjectRowSet> addedRowObjMap = new HashMap();

    // The primary key column is looked up as "path.pk" for sub objects and throws when that column
    // was not selected.
    String pkName = set.entityType.getPrimaryKey().getName().toLowerCase();
    if (fullObjName.length() > 0) {
      pkName = fullObjName + "." + pkName;
    }
    Integer pkIndex = (Integer)this.colNameIndexMap.get(pkName);
    if (pkIndex == null) {
      throw new RuntimeException(BosRes.get("bos-ormengine", "DynamicObjectParser_0", "缺少主键属性:{0}", new Object[] { pkName }));
    }

    String langId = hint.getLang().toString();

    int c = 0;
    FastLinkedList rootObjectRowSet = null;
    FastLinkedList curObjectRowSet = null;
    while (rowIter.hasNext()) {
      Object[] row = (Object[])rowIter.next();
      Object rowKey = row[pkIndex.intValue()];
      // Rows whose key is null, an empty string or numeric zero carry no object for this path and
      // are skipped.
      if ((rowKey == null) || ((rowKey instanceof String) ? ((String)rowKey).length() == 0 : ((Number)rowKey).longValue() == 0L)) {
        continue;
      }
      ObjectRowSet rs = (ObjectRowSet)addedRowObjMap.get(rowKey);
      if (rs != null) {
        // More than 2,000,000 rows for one object, e.g. from a large one-to-many join, throws
        // instead of growing the list further.
        if (rs.rows.size() > 2000000) {
          throw new RuntimeException(BosRes.get("bos-ormengine", "DynamicObjectParser_1", "单条数据一对多关联超过阈值2000000", new Object[0]));
        }

        rs.rows.add(row);
      }
      else {
        // The limit counts distinct objects, not rows; the row read on reaching it is kept for the
        // next page.
        if ((max != -1) && (c == max)) {
          // Grouping by key only happens within one call, so a key that appears again on a later
          // page gives a new object there.
          this.pendingRow = row;
          break;
        }

        // Only the first row of a key sets simple values; the object's later rows are used only
        // for child paths.
        final DynamicObject obj = new DynamicObject(set.dt);
        obj.beginInit();

        List<FieldItem> fieldItems = (List)this.selectFieldMap.get(fullObjName);
        for (final FieldItem fieldItem : fieldItems) {
          Object value = row[((Integer)this.colNameIndexMap.get(fieldItem.fullName)).intValue()];
          obj.set(fieldItem.index, value);
          if (fieldItem.isLangField) {
            // With loadMultiLang the value is set for now and a handler is queued to store the
            // batch result and the per-locale pkid values in "multilanguagetext" later.
            if (loadMultiLang) {
              final Object langRowId = rowKey;
              final int index = fieldItem.index;
              handlers.add(new SetLangHandler()
              {
                public DynamicObjectParser.LangField getLangField() {
                  return new DynamicObjectParser.LangField(langRowId, fieldItem);
                }

                public void setValue(Map<String, String> localePkIdMap, ILocaleString value)
                {
                  LocaleDynamicObjectCollection locale = (LocaleDynamicObjectCollection)obj.get("multilanguagetext");
                  locale.beginInit();
                  for (Map.Entry entry : localePkIdMap.entrySet()) {
                    locale.getOrCreateItemByLocaleId((String)entry.getKey()).set("pkid", entry.getValue());
                  }
                  locale.endInit();
                  obj.set(index, value);
                }
              });
            } else {
              // Otherwise the value becomes a LocaleString with one item for the hint's language,
              // or no item when the value is null.
              LocaleString localeString = new LocaleString();
              if (value != null) {
                localeString.setItem(langId, String.valueOf(value));
              }
              obj.set(fieldItem.index, localeString);
            }
          }
        }
        obj.endInit();
        rs = new ObjectRowSet();
        rs.obj = obj;
        rs.rows = new ArrayList();
        rs.rows.add(row);

        ret.add(obj);
        addedRowObjMap.put(rowKey, rs);

        if (curObjectRowSet == null) {
          curObjectRowSet = new FastLinkedList(rs);
          rootObjectRowSet = curObjectRowSet;
        } else {
          curObjectRowSet.next = new FastLinkedList(rs);
          curObjectRowSet = curObjectRowSet.next;
        }
        c++;
      }
    }

    // Child paths run after all objects of this path exist, one path at a time over the objects in
    // first-seen order.
    for (String subFullObjName : getSubFullObjNameList(fullObjName)) {
      curObjectRowSet = rootObjectRowSet;
      while (curObjectRowSet != null) {
        ObjectRowSet rs = (ObjectRowSet)curObjectRowSet.value;

        String propertyName = null;
        if (fullObjName.length() == 0)
          propertyName = subFullObjName;
        else {
          propertyName = subFullObjName.substring(fullObjName.length() + 1);
        }
        Object value = null;

        value = rs.obj.get(propertyName);
        DynamicObjectCollection cc = null;
        // An existing collection value, such as an entry collection, is filled in place instead of
        // replaced.
        if ((value instanceof DynamicObjectCollection)) {
          cc = (DynamicObjectCollection)value;
        }
        DynamicObjectCollection subObjs = parse(rs.rows.iterator(), subFullObjName, cc, rs.obj, handlers, -1, rs.rows.size(), loadMultiLang, hint);

        // A new result is stored as a collection for multi-basedata properties; any other child
        // property gets the first object, or null when none was built.
        if (cc == null) {
          if (ORMConfiguration.isMulBasedataProp(set.dt.getProperty(propertyName)))
            rs.obj.set(propertyName, subObjs);
          else {
            rs.obj.set(propertyName, subObjs.isEmpty() ? null : subObjs.get(0));
          }
        }
        curObjectRowSet = curObjectRowSet.next;
      }
    }

    ret.endInit();
    return ret;
  }

  /**
   * The fields must be registered into selectFieldMap before initEntityType runs, because types
   * are built only for registered paths.
   */
  private DynamicObjectParser(DBRoute dbRoute, Iterator<Row> iter, RowMeta rowMeta, String entityName, Map<String, IDataEntityType> entityTypeCache, ORMOptimization optimization, ORMHint hint, MultiBaseDataFilterValue multi)
  {
    this.dbRoute = dbRoute;
    this.optimization = optimization;
    this.hint = hint;
    this.multi = multi;
    if (entityTypeCache == null) {
      entityTypeCache = new HashMap();
    }
    final int cols = rowMeta.getFieldCount();

    // Wraps the data set rows as Object[] copies of all columns, handing out pendingRow first when
    // one is held.
    this.rowIter = new Iterator()
    {
      public boolean hasNext() {
        return pendingRow != null || iter.hasNext();
      }

      public Object[] next()
      {
        if (pendingRow != null) {
          Object[] r = pendingRow;
          pendingRow = null;
          return r;
        }
        Row row = (Row)iter.next();
        Object[] rowData = new Object[cols];
        for (int i = 0; i < cols; i++) {
          rowData[i] = row.get(i);
        }
        return rowData;
      }
    };
    int colIndex = 0;
    // An alias splits at its last dot, e.g. "entry.material.name" gives path "entry.material" and
    // property "name"; an alias without a dot belongs to the root.
    for (Field field : rowMeta.getFields()) {
      String alias = field.getAlias().toLowerCase();
      int dot = alias.lastIndexOf('.');
      if (dot == -1) {
        addSelectField("", alias, field);
      } else {
        addSelectField(alias.substring(0, dot), alias.substring(dot + 1), field);
      }
      this.colNameIndexMap.put(alias, Integer.valueOf(colIndex++));
    }

    initEntityType(entityName, entityTypeCache);
  }

  /**
   * One selected column: its lowercase property name, full alias and the slot it fills in its
   * object; index stays -1 until mergeSimpleProperty sets it.
   */
  static class FieldItem {
    Field field;
    String fullName;
    String propertyName;
    int index = -1;
    boolean isLangField;
    IDataEntityProperty dp;

    FieldItem(String propertyName, String fullObjName, Field field)
    {
      this.propertyName = propertyName;
      this.field = field;
      // The full name equals the column alias, the key used in colNameIndexMap.
      this.fullName = (fullObjName.length() == 0 ? propertyName : fullObjName + "." + propertyName);
    }

    void setLang(IDataEntityProperty dp) {
      this.isLangField = true;
      this.dp = dp;
    }

    public String toString() {
      return this.fullName;
    }
  }

  /**
   * Identifies one localized value to load: the primary key of its row and the column it belongs
   * to.
   */
  static class LangField
  {
    Object id;
    DynamicObjectParser.FieldItem fieldItem;

    LangField(Object id, DynamicObjectParser.FieldItem fieldItem)
    {
      this.id = id;
      this.fieldItem = fieldItem;
    }
  }

  /**
   * Callback queued during parse; getLangField says what to look up and setValue receives the
   * per-locale pkid values and the loaded ILocaleString.
   */
  static abstract interface SetLangHandler
  {
    public abstract DynamicObjectParser.LangField getLangField();

    public abstract void setValue(Map<String, String> paramMap, ILocaleString paramILocaleString);
  }
}
