/*
 * Turns negated conditions (!=, <>, not in, not like) on multi-basedata properties into a not in
 * on the owning record's id. For the filter and each nest, handleProperty swaps the operator for
 * its positive form, getMultiBasedataIds runs that positive query on the property's table, dfs
 * carries the matched ids up the property path one parent table at a time, and a last query on the
 * multi-basedata relation table maps basedata ids to owner ids. exists / not exists conditions on
 * such a property are cut back to the multi-basedata entity. rootObjName and ctx, set once in the
 * constructor, resolve every path and supply the query language.
 */
package kd.bos.orm.query.multi;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.NotLikeHint;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.util.CollectionUtils;

/**
 * 转换多组基础资料上的否定条件（!=、&lt;&gt;、not in、not like）<br/>
 * <pre>
 * 先按对应的肯定条件查出满足条件的记录，再转换为对所属实体 id 的 not in 条件。
 * </pre>
 *
 */
public class QFilterMulBasedataPropTransFunction implements Function<QFilter, QFilter> {
	/**
	 * Paths that do not start with this name plus a dot get it prepended before any ctx lookup.
	 */
	private String rootObjName;// 根实体
	private QContext ctx;

	/**
	 * Shared zero-length result that parseField returns when a query finds no rows.
	 */
	private final static Object[] emptyIds = new Object[0];
	/**
	 * Loaded by name when the class initialises; getField uses it to recognise entry-typed
	 * properties, and a missing class makes initialisation fail with a RuntimeException.
	 */
	private final static Class<?> entryProp;
	static {
		try {
			entryProp = Class.forName("kd.bos.entity.property.EntryProp");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	public QFilterMulBasedataPropTransFunction(String rootObjName,QContext ctx) {
		this.rootObjName=rootObjName;
		this.ctx=ctx;
	}
	

	
	@Override
	public QFilter apply(QFilter filter) {
		if(filter != null) {
			handleProperty(filter);
			// Each nest returned by getNests(true) gets the same treatment as the top filter.
			List<QFilter.QFilterNest> nests = filter.getNests(true);
			if (!CollectionUtils.isEmpty(nests)) {
				for (QFilter.QFilterNest nest : nests) {
					handleProperty(nest.getFilter());
				}
			}

		}
		return filter;
	}
	
	/**
	 * Mutates the filter in place: it may change its property, operator and value, mask it, or
	 * mask nests that point at the same multi-basedata.
	 */
	private void handleProperty(QFilter filter) {
		// exists / not exists 条件指向多组基础时，属性去掉最后一段
		if("exists".equalsIgnoreCase(filter.getCP()) || "not exists".equalsIgnoreCase(filter.getCP())){
			String property = filter.getProperty();
			int i = property.lastIndexOf(".");
			// Example: "mulbd.fbasedataid" becomes "mulbd" when root.mulbd resolves to a
			// multi-basedata entity item; a property with no dot is left alone.
			if(i > 0) {
				property = property.substring(0, i);
				String fullObjectName = !property.startsWith(rootObjName+".") ? (rootObjName+"." + property) : property;
				EntityItem entityItem = ctx.getEntityItem(fullObjectName);
				
				EntityItem mulBaseDataEntityItem = ORMUtil.getMulBaseDataEntityItem(entityItem);
				if(mulBaseDataEntityItem != null){
					filter.__setProperty(property);
				}
			}	
		}
		
		if ("!=".equalsIgnoreCase(filter.getCP()) || "<>".equalsIgnoreCase(filter.getCP())
				|| "not in".equalsIgnoreCase(filter.getCP()) || "not like".equalsIgnoreCase(filter.getCP())) {
			// A property with no dot, or one starting with a dot, cannot name a field of a related
			// entity, so it is left unchanged.
			int i = filter.getProperty().lastIndexOf(".");
			if(i <= 0) {
				return;
			}
			// fullObjectName is the entity that owns the last segment: property a.b.name gives
			// root.a.b, and name is the field.
			String fullObjectName = filter.getProperty().substring(0, i).startsWith(rootObjName + ".")?filter.getProperty().substring(0, i):(rootObjName + "." + filter.getProperty().substring(0, i));

			EntityItem fullEntityItem = ctx.getEntityItem(fullObjectName);
			List<EntityItem> mulBaseDataEntityItemList = ORMUtil.getAllMulBaseDataEntityItem(fullEntityItem);

			if(mulBaseDataEntityItemList.size() == 0){
				return;
			}
			// 取最后一个多组基础实体
			EntityItem mulBaseDataEntityItem = mulBaseDataEntityItemList.get(mulBaseDataEntityItemList.size()-1);

			IDataEntityType dt = fullEntityItem.entityType;
			IDataEntityProperty dp = (IDataEntityProperty) dt.getProperties()
					.get(filter.getProperty().substring(filter.getProperty().lastIndexOf(".")+1));

			// When dt is itself the only multi-basedata on the path, the condition is kept as
			// written. When the last segment is not a property of dt, the parent's primary key
			// stands in only if dt is a multi-basedata under another one; otherwise nothing is
			// rewritten.
			if (mulBaseDataEntityItemList.size() == 1 && ORMConfiguration.isMulBasedata(dt)) {
				// 当前实体就是多组基础，返回
				return;
			} else if (Objects.isNull(dp)) {
				// 查找上一层级
				boolean curMulti = ORMConfiguration.isMulBasedata(dt);

				if(mulBaseDataEntityItemList.size() > 1 &&  curMulti) {
					dp = dt.getParent().getPrimaryKey();
				}else {
					return;
				}
			}
			// The operator is matched ignoring case, like the checks above.
			String cp = transCp(filter.getCP());

			String propertyName = filter.getProperty().substring(filter.getProperty().lastIndexOf(".")+1);

			Object[] ids = getMultiBasedataIds(fullObjectName, dt, dp, cp, filter.getValue(), propertyName, filter);
			
			if (ids.length > 0) { 
				// relDt's table links owners to basedata through fbasedataid, so selecting the
				// parent's key where fbasedataid is in ids yields the owning records.
				IDataEntityType relDt = mulBaseDataEntityItem.entityType;
				DBRoute relDbRoute = new DBRoute(relDt.getDBRouteKey());
				IDataEntityType parentDt = relDt.getParent();// 上面的 relDt 是多组基础的关联实体
				Object[] billIds = getResult(parentDt, relDt.getAlias(), "fbasedataid", "in", ids, relDbRoute,
						filter);

				// The new property is the multi-basedata's owner, relative to the root: root.mulbd
				// gives id, and root.entry.mulbd gives entry.id.
				String newProperty = mulBaseDataEntityItem.getFullObjectName().substring(0, mulBaseDataEntityItem.getFullObjectName().lastIndexOf("."));
				if(newProperty.startsWith(rootObjName)) {
					if(newProperty.equals(rootObjName)) {//主实体，直接.id
						newProperty="id";
					}else {
						newProperty=newProperty.substring(newProperty.indexOf(".")+1)+".id";
					}
				}

				filter.__setProperty(newProperty);
				// Example: name != 'x' now excludes every owner that has any basedata named x.
				filter.__setCP("not in");
				filter.__setValue(billIds);

			}else {
				// 将当前QFilter条件置成无效条件
				filter.maskCurrent();
			}

			// After a rewrite the operator is not in, so this block runs; it is skipped only when
			// an original <> matched no ids. Nests whose root-prefixed property equals the full
			// name of any multi-basedata item on this path are masked.
			if(!"<>".equalsIgnoreCase(filter.getCP())) {
				// 指向同一多组基础的nest条件置成无效条件
				for (QFilter.QFilterNest nest : filter.getNests(true)) {
					String filterFullObjectName = nest.getFilter().getProperty().startsWith(rootObjName + ".")
							? nest.getFilter().getProperty()
							: (rootObjName + "." + nest.getFilter().getProperty());
					List<EntityItem> allMulBaseDataEntityItemList = ORMUtil.getAllMulBaseDataEntityItem(fullEntityItem);
					for (EntityItem entityItem : allMulBaseDataEntityItemList) {
						if (filterFullObjectName.equalsIgnoreCase(entityItem.getFullObjectName())) {
							nest.maskCurrent();
						}
					}
				}
			}
		}
	}

	/**
	 * 根据 多组基础条件过滤找到满足条件的多组基础记录主键
	 *
	 * @param fullObjectName 实体
	 * @param dt 实体类型
	 * @param dp 实体属性
	 * @param cp 条件
	 * @param value 值
	 * @param propertyName 属性名称
	 * @param filter 原条件
	 * @return 主键集合
	 */
	private Object[] getMultiBasedataIds(String fullObjectName, IDataEntityType dt, IDataEntityProperty dp, String cp,
			Object value, String propertyName, QFilter filter) {
		
			// For an entry-typed property getField returns the parent's primary key, so the
			// positive query matches on the owning row's key.
			String field = getField(dp);// 多组基础在这里面已经转换了
			
			// With a NotLikeHint the search value is rebuilt from the original value by
			// ORMUtil.transferAndAppendPercent, not taken from the filter's current value.
			if(filter.getQFilterHint() != null && filter.getQFilterHint() instanceof NotLikeHint) {
				value = ORMUtil.transferAndAppendPercent(filter.getQFilterHint(),String.valueOf(filter.getOriginValue()),dt);
			}
			
			Object[] ids;
			// Multi-language fields are matched through the translation table for the context
			// language. The exception is single-language mode with a GL property, where the main
			// table column is queried directly.
			if (ORMConfiguration.isMultiLangPropertyType(dp)) {
				if (ORMConfiguration.useSingleLang() && ORMConfiguration.isGLPropertyType(dt, propertyName)) {
					ids = getResult(dt, getTable(dp), field, cp, value, new DBRoute(dt.getDBRouteKey()),filter);
				} else {
					ids = getResultLang(dt, propertyName, field, cp, value, ctx.getORMHint().getLang().toString());
				}
			} else {
				ids = getResult(dt, getTable(dp), field, cp, value, new DBRoute(dt.getDBRouteKey()),filter);
			}
			
			if(ids.length<=0){
				return ids;
			}else{
				// 如果传递过来的实体本身就是基础资料且没有挂接多组基础，就没必要再走dfs方法。
				if(fullObjectName.endsWith("fbasedataid") && ORMUtil.getAllMulBaseDataEntityItem(ctx.getEntityItem(fullObjectName)).size() == 1){
					return ids;
				}else{
					return dfs(fullObjectName,ids,filter);
				}
			}

	}

	/**
	 * @param fullObjectName abc.xxx.ddd
	 * @param ids ddd所在表对应的id
	 * @return 逐层向上查到的id
	 */
	private Object[] dfs(String fullObjectName, Object[] ids, QFilter filter) {
		// Recursion stops when no ids are left, on an fbasedataid path with a single
		// multi-basedata, or at the root, where no dot remains.
		if(ids.length<=0){
			return ids;
		}
		
		// 如果传递过来的实体本身就是基础资料且没有挂接多组基础，就没必要再走dfs方法。
		if(fullObjectName.endsWith("fbasedataid") && ORMUtil.getAllMulBaseDataEntityItem(ctx.getEntityItem(fullObjectName)).size() == 1){
			return ids;
		}
		if (!fullObjectName.contains(".")) {
			return ids;
		}
		// Each step climbs one level: for root.a.b with ids from b's table, it queries a's table
		// for rows whose b field is in ids, then recurses on root.a.
		String newfullObjectName = fullObjectName.substring(0, fullObjectName.lastIndexOf("."));
		IDataEntityType dt = ctx.getEntityItem(newfullObjectName).entityType;
		String propertyName = fullObjectName.substring(fullObjectName.lastIndexOf(".") + 1);
		IDataEntityProperty dp = (IDataEntityProperty) dt.getProperties().get(propertyName);
		String field = getField(dp);
		// A multi-basedata property is matched on the key from getMultiPrimaryKey rather than on
		// its own column.
		if (ORMConfiguration.isMulBasedataProp(dp)) {
			field = getMultiPrimaryKey(dt);
		}
		if (ORMConfiguration.isMultiLangPropertyType(dp)) {
			if (ORMConfiguration.useSingleLang() && ORMConfiguration.isGLPropertyType(dt, propertyName)) {
				ids = getResult(dt, getTable(dp), field, "in", ids, new DBRoute(dt.getDBRouteKey()),filter);

			} else {
				ids = getResultLang(dt, propertyName, field, "in", ids, ctx.getORMHint().getLang().toString());
			}
		} else {
			ids = getResult(dt, getTable(dp), field, "in", ids, new DBRoute(dt.getDBRouteKey()),filter);

		}
		return dfs(newfullObjectName, ids,filter);
	}

	/**
	 * 返回满足条件的主键 ID 集合
	 * @param dt 本条件中对应实体
	 * @param tableName 表名称
	 * @param whereField 过滤字段
	 * @param cp 条件操作符
	 * @param value 字段值
	 * @return java.lang.Object[]
	 */
	private Object[] getResult(IDataEntityType dt, String tableName, String whereField, String cp, Object value,
			DBRoute dbRoute, QFilter filter) {
		// Returns distinct primary-key values, or for a multi-basedata type the key chosen by
		// getMultiPrimaryKey.
		String selectField = dt.getPrimaryKey().getAlias();
		// 如果选择的字段指向多组基础资料，那么 分录记录的主键已经不满足需求，应取回指向多组基础的基础资料 ID
		if (ORMConfiguration.isMulBasedata(dt)) {
			selectField = getMultiPrimaryKey(dt);
		}

		// A key typed String is read with getString; any other key type is read as a long.
		Class<?> selectFieldType = dt.getPrimaryKey().getPropertyType();
		StringBuilder sql = new StringBuilder(128);
		sql.append("/*ORM*/ ").append("SELECT ").append(selectField).append(" FROM ").append(tableName).append(" WHERE ");
		List<Object> plist = new LinkedList<>();

		if (value instanceof QEmptyValue) {
			// 复制 QFilter 重新生成 QParameter，并去掉其中的表别名前缀
			QFilter copyFilter = filter.__copy(false);
			QParameter qParameter = copyFilter.toQParameter(ctx);
			String parameterSql = qParameter.getSql();
			Object[] parameters = qParameter.getParameters();
			// An empty value reuses the filter's own SQL with its table alias stripped. Example:
			// "(t0.fname = ? OR t0.fname IS NULL)" yields alias t0 and becomes "(fname = ? OR
			// fname IS NULL)", which runs against the bare table.
			int index = parameterSql.indexOf(".");
			String alias = parameterSql.substring(0,index).substring(1).trim();
			parameterSql = parameterSql.replace(alias+".","");
			sql.append(parameterSql);
			for (int i = 0; i<parameters.length;i++) {
				plist.add(parameters[i]);
			}
		} else {
			sql.append(whereField).append(" ").append(cp);
			// The match is exact, and callers pass lower-case "in". The values go through
			// SqlBuilder.appendIn, and the sql built so far is not used.
			if("in".equals(cp)){
				SqlBuilder sqlBuilder = new SqlBuilder();
				sqlBuilder.append("/*ORM*/ ").append("SELECT ").append(selectField).append(" FROM ").append(tableName).append(" WHERE ");
				Object[] params = getParams(value);

				sqlBuilder.appendIn(whereField,params);

				return DB.query(dbRoute, sqlBuilder, rs -> parseField(rs, selectFieldType != String.class));

			}else{
				appendWhereCondition(dt, sql, value, plist, cp);


				// For like on an entity where ORMUtil.isEffective holds, each parameter is escaped
				// and must be a String, or the cast fails.
				if ("like".equals(cp)) {

					if (ORMUtil.isEffective(dt)) {
						for (int i = 0; i < plist.size(); i++) {
							plist.set(i, ORMUtil.escapeSpecialChar((String) plist.get(i)));
						}
					}

				}
			}
		}
		return DB.query(dbRoute, sql.toString(), plist.toArray(),
				rs -> parseField(rs, selectFieldType != String.class));
	}

	/**
	 * lang field get result
	 * @param dt
	 * @param whereField
	 * @param cp
	 * @param value
	 * @return
	 */
	private static Object[] getResultLang(IDataEntityType dt, String propertyName, String whereField, String cp,
			Object value, String lang) {

		String selectField = dt.getPrimaryKey().getAlias();
		if (ORMConfiguration.isMulBasedata(dt)) {
			selectField = getMultiPrimaryKey(dt);
		}

		Class<?> selectFieldType = dt.getPrimaryKey().getPropertyType();

		String mainTable = dt.getAlias();// 表名称
		// Translation rows come from the multilanguagetext collection: its item type gives the
		// table, and localeid gives the language column.
		ICollectionProperty localeProperty = (ICollectionProperty) dt.getProperties()
				.get("multilanguagetext");
		String localeField = ((IDataEntityProperty) localeProperty.getItemType().getProperties()
				.get("localeid")).getAlias();
		String langTable = localeProperty.getItemType().getAlias();// 表名称

		// Main and translation tables both get the _tableGroup suffix when the collection has a
		// table group.
		String tableGroup = localeProperty.getTableGroup();
		if (tableGroup != null && tableGroup.length() > 0) {
			mainTable = mainTable + '_' + tableGroup;
			langTable = langTable + '_' + tableGroup;
		}
		StringBuilder sql = new StringBuilder(256);
		List<Object> plist = new LinkedList<>();

		// a 主表别名
		String mainTableAlias = "A";
		String langTableAlias = "B";

		String mainTableWithAlias = mainTable + " " + mainTableAlias + " ";
		String langTableWithAlias = langTable + " " + langTableAlias + " ";

		// 相关联的字段
		String joinField = dt.getPrimaryKey().getAlias();

		String glField = mainTableAlias + "." + whereField;
		String langField = langTableAlias + "." + whereField;

		StringBuilder tempSb = new StringBuilder();
		// 多语言是否需要翻译
		if (ORMConfiguration.isGLPropertyType(dt, propertyName)) {
			sql.append("/*ORM*/ ").append("SELECT ").append(mainTableAlias).append('.')
					.append(selectField).append(" FROM ").append(mainTableWithAlias).append(" LEFT JOIN ")
					.append(langTableWithAlias).append(" ON ").append(mainTableAlias).append(".").append(joinField)
					.append('=').append(langTableAlias).append('.').append(joinField).append(" AND ")
					.append(langTableAlias).append('.').append(localeField).append(" =? ").append(" WHERE ")
					.append(" (");
			/*
			 * 多语言主表的别名为A 翻译表的别名为B
			 * 有翻译的情况就取翻译的值 没有翻译的取原来的值
			 */
			tempSb.append("CASE WHEN ").append(langField).append(" IS NULL THEN ").append(glField).append(" WHEN ")
					.append(langField).append(" = '' THEN ").append(glField).append(" WHEN ").append(langField)
					.append(" = ' ' THEN ").append(glField).append(" ELSE ").append(langField).append(" END");
			// 以 case 替换 whereField
			whereField = tempSb.toString();
		} else {
			// Otherwise only the translation table is queried, limited to the language.
			sql.append("/*ORM*/ ").append("SELECT ").append(langTableAlias).append('.')
					.append(selectField).append(" FROM ").append(langTableWithAlias).append(" WHERE (").append(langTableAlias).append('.')
					.append(localeField).append(" =? ").append(" AND ");
			//不需要转换 直接用翻译表的值
			whereField = langField;
		}

		// The language is always the first parameter, bound to the first ? in both SQL shapes,
		// which is why the like escaping below starts at index 1.
		plist.add(lang);

		if (value instanceof QEmptyValue) {
			// value is empty
			if ("=".equals(cp)) {
				sql.append('(').append(whereField).append(" IS NULL OR ").append(whereField).append("=''").append(" OR ")
						.append(langField).append("=?)");
			} else {
				sql.append(whereField).append(" ");
				sql.append("is not null and ").append(whereField).append("!=").append("?");
			}
			sql.append(")");
			plist.add(" ");
		} else {
			sql.append(whereField).append(" ");
			sql.append(cp);

			appendWhereCondition(dt, sql, value, plist, cp);
			
			sql.append(" )");
			// Unlike getResult, the like check here ignores case.
			String lcp = cp.toLowerCase(Locale.ENGLISH);
			if ("like".equals(lcp)) {

				if (ORMUtil.isEffective(dt)) {
					for (int i = 1; i < plist.size(); i++) {
						plist.set(i, ORMUtil.escapeSpecialChar((String) plist.get(i)));
					}
				}

			}
		}
		return DB.query(DBRoute.of(dt.getDBRouteKey()), sql.toString(), plist.toArray(),
				rs -> parseField(rs, selectFieldType != String.class));
	}

	/**
	 * 获取字段值，对于多组基础是取得所属实体的主键作为结果
	 *
	 * @param dp
	 * @return
	 */
	private static String getField(IDataEntityProperty dp) {
		if(entryProp.isAssignableFrom(dp.getClass())) {
			// 指向分录属性时，只可能是多组基础资料
			return dp.getParent().getPrimaryKey().getAlias();
		}
		return dp.getAlias();
	}

	/**
	 *	如果 dt 的上层实体不是多组基础，取上层实体的主键字段，否则直接取 dt 本身主键字段
	 *
	 * @param dt 实体
	 * @return 取得字段
	 */
	private static String getMultiPrimaryKey(IDataEntityType dt) {
		// 选自特定实体的主键
		String primaryKey = dt.getPrimaryKey().getAlias();
		// Climbs past multi-basedata ancestors to the first that is not one and returns its key;
		// if every ancestor is a multi-basedata, dt's own key is kept.
		IDataEntityType parent;
		do {
			parent = dt.getParent();
			if (parent == null) {
				break;
			}
			if (!ORMConfiguration.isMulBasedata(parent)) {
				// 多组基础资料中，上层实体才是真正的基础资料
				primaryKey = parent.getPrimaryKey().getAlias();
				break;
			}
			dt = parent;
		} while (true);

		return primaryKey;
	}

	
	private static void appendWhereCondition(IDataEntityType dt, StringBuilder sql, Object value, List<Object> plist,
			String cp) {
		// = and like bind a single ?, and like also gets the escape clause. Other operators bind a
		// list: three values give " (?,?,? )", and an empty array gives " ( )".
		if ("like".equalsIgnoreCase(cp) || "=".equalsIgnoreCase(cp)) {
			sql.append("?");
			plist.add(value);
			if ("like".equalsIgnoreCase(cp)) {
				sql.append(ORMUtil.addEscapeClause(dt));
			}
		} else {
			sql.append(" (");
			Object[] params;
			if (value instanceof Collection) {
				params = ((Collection<?>) value).toArray();
			} else if (value instanceof Object[]) {
				params = (Object[]) value;
			} else {
				params = new Object[] { value };
			}
			for (int i = 0; i < params.length; i++) {
				if (params.length == 1 || i >= params.length - 1) {
					sql.append("?");
				} else {
					sql.append("?").append(",");
				}
				plist.add(params[i]);
			}
			sql.append(" )");
		}
	}
	
	
	
	/**
	 * Normalises a value to an array: a Collection is converted with toArray, an array is used as
	 * is, and anything else is wrapped in a one-element array.
	 */
	private static Object[] getParams(Object value) {
		Object[] params;
		if (value instanceof Collection) {
			Collection<?> tmp = (Collection<?>) value;
			params = tmp.toArray();
		} else if (value instanceof Object[]) {
			params = (Object[]) value;
		} else {
			Object[] tmp = new Object[1];
			tmp[0] = value;
			params = tmp;
		}
		return params;
	}
	
	/**
	 * The table of the property's owning entity, with _tableGroup appended when the property sits
	 * in a table group.
	 */
	private static String getTable(IDataEntityProperty dp) {
		String table = dp.getParent().getAlias();
		
		String tableGroup = dp.getTableGroup();
		if (tableGroup != null && tableGroup.length() > 0) {
			table = table + '_' + tableGroup;
		}

		return table;
	}

	/**
	 * Reads the first column of every row into a HashSet, so duplicates collapse and the result
	 * does not follow the query's row order.
	 */
	private static Object[] parseField(ResultSet rs, boolean isNumber) throws Exception {
		
		Set<Object> list = new HashSet<Object>();// 利用set进行去重
		if (isNumber) {
			while (rs.next()) {
				list.add(rs.getLong(1));
			}
		} else {
			while (rs.next()) {
				list.add(rs.getString(1));
			}
		}

		if (list.size() == 0) {
			return emptyIds;
		}
		Object[] ret = new Object[list.size()];
		int i = 0;
		for (Object id : list) {
			ret[i++] = id;
		}
		return ret;
	}
	
	/**
	 * Any other operator gives "", which handleProperty never reaches because it calls this only
	 * after matching one of the four.
	 */
	private static String transCp(String cp) {
		String ret;

		// 否定条件转换为对应的肯定条件，先查出满足肯定条件的记录
		switch (cp.toLowerCase(Locale.ENGLISH)) {
		case "!=":
		case "<>":
			ret = "=";
			break;
		case "not in":
			ret = "in";
			break;
		case "not like":
			ret = "like";
			break;
		default:
			ret = "";
			break;
		}
		return ret;
	}
	
}
