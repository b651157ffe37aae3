/*
 * Static helpers that connect ORM queries to the privacy data center: they tell whether a table
 * column is stored encrypted, rewrite filters on such columns, and fetch plain values by id.
 * Filter handling runs handlPrivacyFilterPropery, then isPrivacy, handlePrivacyProperty,
 * getIdsFromPrivacyCenter and buildParams. Together these check the operator, hash each distinct
 * filter value, and replace the filter with an in or not in on the owning id. getPrivacyFields
 * maps a query's selected columns to the encrypted ones, grouped by table, together with the
 * primary-key aliases needed to join fetched values back to rows. Most entry points return false
 * or an empty result while the center is disabled.
 */
package kd.bos.orm.query.privacy;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.privacy.PrivacyDataConstant;
import kd.bos.db.privacy.model.DBIdQueryModel;
import kd.bos.db.privacy.model.DBPrivacyDataModel;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;

/**
 * 隐私数据加密查询接口
 */
public class PrivacyDataQuery {
	private static Log logger = LogFactory.getLog(PrivacyDataQuery.class);

	/**
	 * Returns false while the center is disabled or when either name is empty. Otherwise it asks
	 * the query service about one table/column pair, passing 0 as the second argument.
	 */
	public static boolean isPrivacyProperty(String columnName, String tableName) {
		if (!PrivacyDataCenterManager.isEnable()) {
			return false;
		}
		if (StringUtils.isEmpty(columnName) || StringUtils.isEmpty(tableName)) {
			return false;
		}

		DBPrivacyDataModel dataModel = new DBPrivacyDataModel();
		dataModel.setTableName(tableName);
		dataModel.setFiledName(columnName);
		return PrivacyDataCenterManager.getQueryService().isEncryptField(dataModel, 0);

	}

	public static List<Object> getIdsFromPrivacyCenter(QFilter filter, QContext ctx, String rootName) {
		if (!PrivacyDataCenterManager.isEnable()) {
			return Collections.emptyList();
		}

		// Finds the entity that owns the property in order to pick its DB route. With no dot, the
		// owner is the root entity. Otherwise it is the part before the last dot, prefixed with
		// rootName unless already there: with rootName bill, customer.phone resolves bill.customer
		// and bill.entry.qty resolves bill.entry.
		String property = filter.getProperty();
		int i = property.lastIndexOf(".");
		IDataEntityType entityType;
		if (i == -1) {
			entityType = ctx.getEntityItem(rootName).entityType;
		} else {
			String fullObject = property.substring(0, i);
			if (!property.startsWith(rootName + ".")) {
				fullObject = rootName + "." + fullObject;
			}

			entityType = ctx.getEntityItem(fullObject).entityType;
		}
		DBRoute dbRoute = new DBRoute(entityType.getDBRouteKey());

		// The service matches the hashed filter values and returns the ids of the rows that hold
		// them.
		List<DBPrivacyDataModel> params = buildParams(rootName, filter, ctx);

		return PrivacyDataCenterManager.getQueryService().hashQuery(dbRoute, params);
	}

	public static Map<String, Map<String, Object>> getValues(DBRoute dbRoute, String tableName, List<Object> ids,
			Set<String> fields, Set<String> multiLangFields) throws Exception {
		if (!PrivacyDataCenterManager.isEnable()) {
			return Collections.emptyMap();
		}

		DBIdQueryModel queryModel = new DBIdQueryModel();

		queryModel.setFields(fields);
		queryModel.setIds(ids);

		// A locale is set only when multi-language fields are given, and it is then the current
		// language rather than a caller choice.
		if (multiLangFields != null && !multiLangFields.isEmpty()) {
			queryModel.setMultiField(multiLangFields);
			queryModel.setLocaleId(Lang.get().toString());
		}
		queryModel.setTableName(tableName);
		return PrivacyDataCenterManager.getQueryService().idQuery(dbRoute, queryModel);
	}

	/***
	 *
	 * @param dbRoute
	 * @param queryModel <tableName,DBIdQueryModel>
	 * @return <id,<fieldName,FieldValue>> or <id,<fieldName,<loacalId,value>>>
	 * @throws Exception
	 */
	public static Map<String, Map<String, Map<String, Object>>> getValues(DBRoute dbRoute,
			Map<String, DBIdQueryModel> queryModel) throws Exception {
		if (!PrivacyDataCenterManager.isEnable()) {
			return Collections.emptyMap();
		}
		// All tables go in one call; only the map's values are sent, and the table-name keys are
		// not passed on.
		return PrivacyDataCenterManager.getQueryService().idQuery(dbRoute, new ArrayList<>(queryModel.values()));
	}

	public static Map<String, Map<String, Object>> getValues(DBRoute dbRoute, String tableName, List<Object> ids,
			Set<String> fields, String localeId) throws Exception {
		if (!PrivacyDataCenterManager.isEnable()) {
			return Collections.emptyMap();
		}

		DBIdQueryModel queryModel = new DBIdQueryModel();
		queryModel.setFields(fields);
		queryModel.setIds(ids);
		// The caller's localeId is set exactly as given, whether or not any field is
		// multi-language.
		queryModel.setLocaleId(localeId);
		queryModel.setTableName(tableName);
		return PrivacyDataCenterManager.getQueryService().idQuery(dbRoute, queryModel);
	}

	/**
	 * 获取查询字段中包含的加密字段
	 * 
	 * @param meta
	 * @param selectFields
	 * @return <表名，字段信息>
	 */
	public static Map<String, PrivacyFieldInfo> getPrivacyFields(RowMeta meta, PropertyField[] selectFields,
			String rootName, String pkAlias, QContext ctx) {
		if (!PrivacyDataCenterManager.isEnable()) {
			return Collections.emptyMap();
		}
		// params collects every resolvable table/column pair. allFields keeps per-pair row data
		// keyed table#column. tableToField receives the encrypted pairs grouped by table. cache is
		// passed to every column lookup in the loop.
		Map<String, PrivacyFieldInfo> tableToField = new HashMap<>();
		List<DBPrivacyDataModel> params = new ArrayList<>();
		Map<String, IDataEntityType> cache = new HashMap<>();
		// <tablename#columnName,tempField>
		Map<String, TempField> allFields = new HashMap<>();
		/*
		 * 根据表名，字段分别将字段分组，归集在一起 统一调用服务判断是否为加密字段
		 * 
		 */
		for (PropertyField field : selectFields) {

			DBPrivacyDataModel dataModel = new DBPrivacyDataModel();
			String fieldName = field.getFullName();

			// For an expression, its first property stands for the whole field when resolving the
			// table and column; an expression with no properties is skipped.
			if (field.isExpress()) {
				Collection<PropertyField> propertyFields = field.getPropertySegExpress().getPropertyFields();
				if (propertyFields == null || propertyFields.size() == 0) {
					continue;
				}
				PropertyField propertyField = propertyFields.iterator().next();
				fieldName = propertyField.getFullName();
			}

			String tableName = ORMUtil.getTableName(ctx, rootName, fieldName);
			String columnName = field.getField();
			// The mapped column name wins; the column is looked up from the property name only
			// when it is empty.
			if (StringUtils.isEmpty(columnName)) {
				columnName = ORMUtil.getColumnName(cache, rootName, fieldName);
			}
			if (StringUtils.isEmpty(tableName) || StringUtils.isEmpty(columnName)) {
				continue;
			}
			dataModel.setTableName(tableName);
			dataModel.setFiledName(columnName);
			// The pair is queued before the pk-alias check below. A field without a pk alias is
			// therefore still sent to the service, but it has no TempField and is dropped at the
			// null check later.
			params.add(dataModel);

			TempField tempField = new TempField();
			tempField.setFiled(meta.getField(field.getAlias()));

			// Values fetched by id can only be matched back to rows if the query also selected the
			// owning entity's primary key; without one, the field gets no entry in allFields.
			String currentFieldPkAlias = getPkAlias(ctx, fieldName, selectFields);
			if (StringUtils.isEmpty(currentFieldPkAlias)) {
				continue;
			}

			if (field.isMultiLangProperty()) {
				tempField.setMultiLang(true);
			}

			if (field.getPeropertyType() != null && field.isGLField()) {
				tempField.setGLproperty(true);
			}

			tempField.setPkAlias(currentFieldPkAlias);

			// Two select fields on the same table and column share a key, so the later one
			// replaces the earlier.
			allFields.put(tableName + "#" + columnName, tempField);

		}

		// One batch call covers every queued pair and returns the subset that is encrypted.
		List<DBPrivacyDataModel> encryptFields = PrivacyDataCenterManager.getQueryService().isEncryptField(params, 0);
		if (!CollectionUtils.isEmpty(encryptFields)) {
			for (DBPrivacyDataModel dataModel : encryptFields) {
				PrivacyFieldInfo privacyFieldInfo = tableToField.get(dataModel.getTableName());

				TempField tempField = allFields.get(dataModel.getTableName() + "#" + dataModel.getFiledName());

				if (tempField == null) {
					continue;
				}

				// The first encrypted column of a table creates that table's info and supplies its
				// pk alias. Later columns only add to the plain or multi-language map, creating
				// that map when the table so far had only the other kind.
				if (privacyFieldInfo == null) {
					privacyFieldInfo = new PrivacyFieldInfo();
					privacyFieldInfo.setRootTablePkAlias(pkAlias);
					Map<String, TempField> map = new HashMap<>();
					map.put(dataModel.getFiledName(), tempField);
					if (tempField.isMultiLang()) {
						privacyFieldInfo.setMultiLangColumnToField(map);
					} else {
						privacyFieldInfo.setColumnToField(map);
					}
					privacyFieldInfo.setPkAlias(tempField.getPkAlias());
					privacyFieldInfo.setTableName(dataModel.getTableName());
				} else {
					Map<String, TempField> columnToField;
					if (tempField.isMultiLang()) {
						columnToField = privacyFieldInfo.getMultiLangColumnToField();
					} else {
						columnToField = privacyFieldInfo.getColumnToField();
					}
					if (columnToField == null) {
						columnToField = new HashMap<>();
					}
					columnToField.put(dataModel.getFiledName(), tempField);

					if (tempField.isMultiLang()) {
						privacyFieldInfo.setMultiLangColumnToField(columnToField);
					} else {
						privacyFieldInfo.setColumnToField(columnToField);
					}
				}
				tableToField.put(dataModel.getTableName(), privacyFieldInfo);
			}
		}
		return tableToField;
	}

	/**
	 * Returns the alias of the first selected field whose entity has the same extend name as type
	 * and whose name equals type's primary-key name. If none is found, it logs a warning and
	 * returns null.
	 */
	public static String getPkAlias(PropertyField[] fields, IDataEntityType type) {
		String pkName = type.getPrimaryKey().getName();
		for (PropertyField field : fields) {
			String fieldName = field.getName();
			if (field.getEntityType() == null
					|| !field.getEntityType().getExtendName().equals(type.getExtendName())) {
				continue;
			}

			if (!pkName.equals(fieldName)) {
				continue;
			}
			return field.getAlias();
		}
		logger.warn("this query for the table " + type.getName() + " has not return pkcolumn ");
		return null;
	}

	public static boolean handlPrivacyFilterPropery(PropertyField field, QFilter filter, QContext ctx,
			String rootObjName) {
		try {
			// Returns true only when the filter was rewritten in place. The ORMConfig switch is
			// checked first, so when it is off no privacy lookup is made at all.
			if (!ORMConfig.PRIVACY_ENABLE.getBoolean() || !isPrivacy(field, filter, ctx, rootObjName)) {
				return false;
			}
			handlePrivacyProperty(filter, ctx, rootObjName);
			return true;
		} catch (Exception e) {
			// The exact-match KDException from isPrivacy is rethrown so the query fails. Any other
			// error is logged and yields false; errors from fetching ids arise before the filter
			// is changed.
			if (e instanceof KDException && PrivacyDataConstant.WARNCODE.equals(((KDException) e).getErrorCode())) {
				throw e;
			}
			logger.error("isprivacy error", e);
			return false;
		}
	}

	private static String getPkAlias(QContext ctx, String fullName, PropertyField[] fields) {
		// Resolves the entity that owns fullName relative to the main entity. An unknown entity
		// gives null, which makes getPrivacyFields skip the field.
		String fullObjectName = ORMUtil.getFullObjectName(ctx.getMainEntityItem().getFullObjectName(), fullName);
		EntityItem entityItem = ctx.getEntityItem(fullObjectName);
		if (entityItem != null) {
			IDataEntityType entityType = entityItem.entityType;
			return getPkAlias(fields, entityType);
		}
		return null;
	}

	// 校验条件中的字段，如果隐私字段只能精确匹配
	private static boolean isPrivacy(PropertyField field, QFilter filter, QContext ctx, String rootName) {
		if (!PrivacyDataCenterManager.isEnable()) {
			return false;
		}
		String localProperty = filter.getProperty();
		String cp = filter.getCP();

		// Full-text operators cannot use hashes: any listed property on an encrypted column
		// throws, and otherwise such a filter is never rewritten.
		if (cp.equalsIgnoreCase("ftlike") || cp.equalsIgnoreCase("match")) {
			String[] properties = filter.getProperties();
			for (String pro : properties) {
				if (isPrivacyProperty(ORMUtil.getColumnName(ctx, rootName, pro),
						ORMUtil.getTableName(ctx, rootName, pro))) {
					logger.error("the privacy field " + pro + " not support the ftlike or match operation");
					throw new KDException(PrivacyDataConstant.WARNCODE,
							ResManager.loadKDString("加密字段只能精确匹配", "PrivacyDataQuery_0", "bos-ormengine"));
				}
			}
			return false;
		}

		if (field == null) {
			return false;
		}
		if (field.isExpress()) {
			Collection<PropertyField> propertyFields = field.getPropertySegExpress().getPropertyFields();
			if (propertyFields == null || propertyFields.size() == 0) {
				return false;
			}
			PropertyField propertyField = propertyFields.iterator().next();
			localProperty = propertyField.getFullName();

		}
		boolean isPrivacy = isPrivacyProperty(ORMUtil.getColumnName(ctx, rootName, localProperty),
				ORMUtil.getTableName(ctx, rootName, localProperty));
		// Hash lookup supports only exact comparisons. =, in, !=, <> and not in pass in any letter
		// case; any other operator on an encrypted column throws the WARNCODE KDException.
		if (isPrivacy
				&& (!(cp.equalsIgnoreCase("=") || cp.equalsIgnoreCase("in") || cp.equalsIgnoreCase("!=")
						|| cp.equalsIgnoreCase("<>") || cp.equalsIgnoreCase("not in")))) {
			logger.error("the privacy field " + localProperty
					+ " only support 'equals','in','not equals' or 'not in' operation");
			throw new KDException(PrivacyDataConstant.WARNCODE,
					ResManager.loadKDString("加密字段只能精确匹配", "PrivacyDataQuery_0", "bos-ormengine"));
		}

		return isPrivacy;
	}

	/**
	 * 查询隐私字段处理
	 * 
	 * @param filter
	 * @param rootName
	 */
	private static void handlePrivacyProperty(QFilter filter, QContext ctx, String rootName) {
		String property = filter.getProperty();
		List<Object> ids = getIdsFromPrivacyCenter(filter, ctx, rootName);
		// 如果是外键，则使用 fk.id
		int i = property.lastIndexOf(".");
		String idProperty;
		if (i == -1) {
			idProperty = "id";
		} else {
			idProperty = property.substring(0, i);
		}
		logger.info("privacy QFilter to be replaced ,origin filter property :" + filter.getProperty() + ",operation:"
				+ filter.getCP() + ",the new property is " + idProperty);
		filter.__setProperty(idProperty);
		// Equality forms map to in and inequality forms to not in. The last branch is not reached
		// from handlPrivacyFilterPropery, because isPrivacy rejects other operators first.
		if (filter.getCP().equalsIgnoreCase("=") || filter.getCP().equalsIgnoreCase("in")) {
			filter.__setCP("in");
		} else if (filter.getCP().equalsIgnoreCase("!=") || filter.getCP().equalsIgnoreCase("<>")
				|| filter.getCP().equalsIgnoreCase("not in")) {
			filter.__setCP("not in");
		} else {
			filter.__setCP("in");
		}
		// The original values are replaced by the ids returned for their hashes.
		filter.__setValue(ids);
	}

	private static List<DBPrivacyDataModel> buildParams(String rootName, QFilter filter, QContext ctx) {
		if (!PrivacyDataCenterManager.isEnable()) {
			return Collections.emptyList();
		}
		String localeId;
		List<DBPrivacyDataModel> params = new ArrayList<>(16);
		Object values = filter.getValue();
		int c;
		Object[] paramsArray;
		// Values are reduced to distinct elements before hashing, so [a, a, b] yields two models.
		// Arrays, other collections and iterables check the in-size limit on their distinct count.
		// Set is tested before Collection because a Set is also a Collection and needs no dedup.
		// Any other object becomes a one-element array.
		if (values.getClass().isArray()) {
			int length = Array.getLength(values);
			Set<Object> set = new HashSet<>(length);
			for (int i = 0; i < length; i++) {
				set.add(Array.get(values, i));
			}
			c = set.size();
			HugeInConfig.limitInSize(c);
			paramsArray = set.toArray(new Object[c]);
		} else if (values instanceof Set) {
			paramsArray = ((Set<?>) values).toArray(new Object[((Set<?>) values).size()]);
		} else if (values instanceof Collection) {
			Set<Object> set = new HashSet<>((Collection<?>) values);
			c = set.size();
			HugeInConfig.limitInSize(c);
			paramsArray = set.toArray(new Object[c]);
		} else if (values instanceof Iterable) {
			Set<Object> set = new HashSet<>(16);
			for (Object o : (Iterable<?>) values) {
				set.add(o);
			}
			c = set.size();
			HugeInConfig.limitInSize(c);
			paramsArray = set.toArray(new Object[c]);
		} else {
			paramsArray = new Object[] { values };
		}

		PropertyField field = filter.__getParsedProperty(ctx);
		String column = field.getField();

		String alias = ORMUtil.getTableName(ctx, rootName, filter.getProperty());

		boolean multiLangProperty = field.isMultiLangProperty();
		localeId = Lang.get().toString();

		// The service hashes each value's string form, and the hash is stored as a string. The
		// locale is added only for multi-language properties, and every model carries the same
		// table and column.
		for (Object value : paramsArray) {
			DBPrivacyDataModel dataModel = new DBPrivacyDataModel();
			dataModel.setHashValue(
					String.valueOf(PrivacyDataCenterManager.getQueryService().toHash(String.valueOf(value))));
			if (multiLangProperty) {
				dataModel.setLocaleId(localeId);
			}
			dataModel.setTableName(alias);
			dataModel.setFiledName(column);
			params.add(dataModel);
		}
		return params;
	}
}
