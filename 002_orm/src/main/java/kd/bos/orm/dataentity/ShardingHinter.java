/*
 * Builds sharding hint contexts that narrow a statement on a sharded table to the rows of given
 * primary keys, and looks up the shard index of keys. Each tryHint returns null unless its table
 * is sharded and a nested hint is allowed. One key yields an eq condition and several yield
 * in_range. For child-table rows, the hint targets the root entity's table, found by
 * getMainEntity. queryShardingIndex reads key-to-index pairs from a main table's pk table in
 * segments.
 */
package kd.bos.orm.dataentity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.datamanager.ParentOidColumnValuePair;
import kd.bos.orm.datamanager.SyncColumnValuePair;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;

/**
 * 分库优化HINT
 *
 */
public final class ShardingHinter {

	public static void todo() {
	}

	public static void todoTest() {
	}

	public static boolean isSharding(String tableName) {
		return DB.isSharded(tableName);
	}

	public static boolean isMainTable(String tableName) {
		return XDBConfig.getShardingConfigProvider().getConfig(tableName) instanceof MainTableConfig;
	}

	public static ShardingHintContext tryHint(IDataEntityType dt, Object[] pks) {
		String hintTable = dt.getAlias();
		// An empty key array returns null before any sharding lookup.
		if (pks.length > 0 && isSharding(hintTable)
				&& ShardingHintContext.canHintNestedIfExistsGroupHintTable(hintTable)) {
			if (pks.length == 1) {
				return ShardingHintContext.create(hintTable,
						new HintCondition(dt.getPrimaryKey().getAlias(), FilterType.eq, pks[0]));
			} else {
				return ShardingHintContext.create(hintTable,
						new HintCondition(dt.getPrimaryKey().getAlias(), FilterType.in_range, pks));
			}
		}
		return null;
	}

	/**
	 * Same as the entity-type overload, but uses the table name and primary key column name
	 * instead of aliases.
	 */
	public static ShardingHintContext tryHint(DbMetadataTable rootTable, Object[] pks) {
		String hintTable = rootTable.getName();
		if (isSharding(hintTable)
				&& ShardingHintContext.canHintNestedIfExistsGroupHintTable(hintTable)) {
			if (pks.length == 1) {
				return ShardingHintContext.create(hintTable,
						new HintCondition(rootTable.getPrimaryKey().getName(), FilterType.eq, pks[0]));
			} else {
				return ShardingHintContext.create(hintTable,
						new HintCondition(rootTable.getPrimaryKey().getName(), FilterType.in_range, pks));
			}
		}
		return null;
	}

	/**
	 * For several keys, the whole list is the in_range value.
	 */
	public static ShardingHintContext tryHint(String hintTable, String pkField, List<Object> pkIdList) {
		if (!pkIdList.isEmpty() && isSharding(hintTable)
				&& ShardingHintContext.canHintNestedIfExistsGroupHintTable(hintTable)) {
			if (pkIdList.size() == 1) {
				return ShardingHintContext.create(hintTable,
						new HintCondition(pkField, FilterType.eq, pkIdList.get(0)));
			} else {
				return ShardingHintContext.create(hintTable,
						new HintCondition(pkField, FilterType.in_range, pkIdList));
			}
		}
		return null;
	}

	public static ShardingHintContext tryHint(String hintTable, ISaveMetaRow... saveRows) {
		if (isSharding(hintTable)
				&& ShardingHintContext.canHintNestedIfExistsGroupHintTable(hintTable)) {
			// A set, so rows sharing one root collapse to one id: three detail rows of the same
			// bill give a single id and an eq condition.
			Set<Object> rootId = new HashSet<>(4);
			String pkField = null;
			// Caches the parent key property name found for the first row, so later rows skip the
			// property search; this relies on all rows being of the same type.
			AtomicReference<String> parentPKNameRef = new AtomicReference<>();
			for (ISaveMetaRow row : saveRows) {
				DynamicObject entity = getMainEntity(row.getOid(), parentPKNameRef);
				if (entity == null) {
					// If any row has no resolvable root, no hint is made at all, so no row is left
					// outside the hinted range.
					return null; // 获取不到根
				}
				rootId.add(entity.getPkValue());
				if (pkField == null) {
					// The hint moves to the root's table and key alias, taken from the first root.
					// The sharding check above was made on the table that was passed in.
					hintTable = entity.getDataEntityType().getAlias();
					pkField = entity.getDataEntityType().getPrimaryKey().getAlias();
				}
			}
			// Reached only with no rows passed, since every row either adds an id or returns
			// earlier.
			if (rootId.isEmpty()) {
				return null;
			}
			if (rootId.size() == 1) {
				return ShardingHintContext.create(hintTable,
						new HintCondition(pkField, FilterType.eq, rootId.iterator().next()));
			} else {
				return ShardingHintContext.create(hintTable,
						new HintCondition(pkField, FilterType.in_range, rootId));
			}

		}
		return null;
	}
	
	public static ShardingHintContext tryHint(IColumnValuePair pp) {
		// No reference is passed, so nothing is cached. Unlike the row overload, the sharding
		// check below is made on the root's own table.
		DynamicObject entity = getMainEntity(pp, null);
		if (entity == null) {
			return null;
		}
		String hintTable = entity.getDataEntityType().getAlias();
		if (isSharding(hintTable)
				&& ShardingHintContext.canHintNestedIfExistsGroupHintTable(hintTable)) {
			return ShardingHintContext.create(hintTable, new HintCondition(
					entity.getDataEntityType().getPrimaryKey().getAlias(), FilterType.eq, entity.getPkValue()));
		}
		return null;
	}

	/**
	 * 获取主单实体
	 * @param pp
	 * @param parentPKNameRef 目标表的父表对应字段名称，优化性能避免每次都需要找寻这个名称
	 * @return 主单实体
	 */
	public static DynamicObject getMainEntity(IColumnValuePair pp, AtomicReference<String> parentPKNameRef) {
		DynamicObject entity = null;
		// Only these two pair types carry an entity; any other pair yields null.
		if (pp instanceof SyncColumnValuePair) {
			entity = ((SyncColumnValuePair) pp).getDataEntity();
		} else if (pp instanceof ParentOidColumnValuePair) {
			entity = ((ParentOidColumnValuePair) pp).getDataEntity();
		}
		if (entity != null) {
			// Climbs to the top object of the loaded entity tree.
			while (entity.getParent() != null) {
				entity = (DynamicObject) entity.getParent();
			}
		}
		if (entity == null) {
			return null;
		}
		IDataEntityType dt = entity.getDataEntityType();
		if (dt.getParent() == null) { // 主表， 是根
			return entity;
		}
		// Only a type whose parent is the root is handled. Deeper nesting falls through to null.
		if (dt.getParent() != null && dt.getParent().getParent() == null) { // 主表子表，直接获取父表ID即可
			String parentPKName = parentPKNameRef == null ? null : parentPKNameRef.get();
			if (parentPKName == null) { // 寻找父表对应字段名称
				// The match ignores case: a parent key alias FID matches a child property aliased
				// fid, and that property's name is used to read the id.
				String pkField = dt.getParent().getPrimaryKey().getAlias().toLowerCase();
				for (IDataEntityProperty dp : dt.getProperties()) {
					if (dp.getAlias() != null && pkField.equals(dp.getAlias().toLowerCase())) {
						parentPKName = dp.getName();
						if (parentPKNameRef != null) {
							parentPKNameRef.set(parentPKName); // 缓存寻找的父表字段对应名称
						}
						break;
					}
				}
				if (parentPKName == null) {
					return null; // 获取不到根 主表外键寻找异常
				}
			}
			Object parentId = entity.get(parentPKName);
			if (parentId != null) {
				// The root is rebuilt from the parent type and id alone; only its primary key is
				// set, which is all the hint needs.
				return new DynamicObject((DynamicObjectType) dt.getParent(), parentId);
			}
		}
		return null;
	}

	public static Map<Object, Long> queryShardingIndex(DBRoute dbRoute, String tableName, List<Object> noCachePKs) {
		Map<Object, Long> ret = new HashMap<>();
		// Tables that are not main tables get an empty map without querying.
		if (isMainTable(tableName)) {
			// Keys are queried in segments sized by the configured query index batch size, so one
			// statement never carries more placeholders than that.
			for (Object[] segpks : ArrayUtil.split(noCachePKs.toArray(), XDBConfig.get().getQueryIndexBatchSize())) {
				StringBuilder sql = new StringBuilder();
				sql.append(NoShardingHint
						.genNoShardingSQL("select fpk,findex from " + TableName.of(tableName).getPKTable() + " where fpk "));
				// One placeholder per key: three keys give ?,?,?.
				StringBuilder inParam = new StringBuilder(segpks.length * 2);
				for (int i = 0; i < segpks.length; ++i) {
					if (i > 0) {
						inParam.append(',');
					}
					inParam.append('?');
				}
				sql.append(" in(");
				sql.append(inParam);
				sql.append(')');
				// All segments write into the same ret map. The first row's key type decides how
				// every row of that segment is read: a numeric key makes all keys Long, anything
				// else keeps the raw object.
				DB.query(dbRoute, sql.toString(), segpks, rs -> {
					boolean longType = false;
					if (rs.next()) {
						Object key = rs.getObject(1);
						if (key instanceof Number) {
							ret.put(rs.getLong(1), rs.getLong(2));
							longType = true;
						} else {
							ret.put(key, rs.getLong(2));
						}
					}
					if (longType) {
						while (rs.next()) {
							ret.put(rs.getLong(1), rs.getLong(2));
						}
					} else {
						while (rs.next()) {
							ret.put(rs.getObject(1), rs.getLong(2));
						}
					}
					return ret;
				});
			}
		}
		return ret;
	}
	
}
