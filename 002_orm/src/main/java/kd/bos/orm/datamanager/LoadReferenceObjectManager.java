/*
 * Fills unloaded reference properties of data entities in batches. GetTasks walks the entities
 * using the reference schema built for the type, and for each non-empty reference oid records the
 * owner under a task keyed by the referenced type's extend name. DoTasks then reads each task's
 * unloaded oids in one call, and Map hands each row to its reference, which pushes it into every
 * owner. Tasks stay in the instance across Load calls, so one manager keeps the references it has
 * already read.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityReference;
import kd.bos.dataentity.entity.DataEntityReferenceList;
import kd.bos.dataentity.entity.DataEntityWalkerEventArgs;
import kd.bos.dataentity.entity.DataEntityWalkerListner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.DataManager;

/**
 * <p>
 * 延迟读取数据实体中未填充的引用属性
 * </p>
 */
public class LoadReferenceObjectManager {

	private IDataEntityType _dt;
	/**
	 * Built once from the entity type; GetTasks treats a null schema as nothing to load.
	 */
	private DataEntityReferenceSchema _refSchema;
	/**
	 * Concurrent map from a referenced type's extend name to its task; it is never cleared, so it
	 * grows with every Load on the same instance.
	 */
	private Map<String, DataEntityReferenceList> _loadTasks;
	private boolean _onlyDbProperty = true;

	protected LoadReferenceObjectManager(IDataEntityType dt) {
		this(dt,true);
	}

	public LoadReferenceObjectManager(IDataEntityType dt,boolean onlyDbProperty) {
		if (dt == null) {
			throw new ORMArgInvalidException("??????",
					BosRes.get("bos-ormengine", "LoadReferenceObjectManager_0", "创建延迟读取未填充引用属性器LoadReferenceObjectManager失败，参数实体类型[IDataEntityType]不能为空！"));
		}
		_onlyDbProperty = onlyDbProperty;
		_dt = dt;
		DataEntityReferenceSchema referenceSchema = new DataEntityReferenceSchema();
		_refSchema = referenceSchema.getReferenceSchema(_dt,getOnlyDbProperty());
		_loadTasks = new ConcurrentHashMap<String, DataEntityReferenceList>();
	}

	public final boolean getOnlyDbProperty() {
		return _onlyDbProperty;
	}

	public final void Load(Object[] dataEntities) {
		DoTasks(GetTasks(dataEntities));
	}

	public final void Load(Object[] dataEntities, HashMap<String, String> dictReferenceWhere) {
		DoTasks(GetTasks(dataEntities), dictReferenceWhere);
	}

	/**
	 * Shared static result for the no-work case; callers must not add to it.
	 */
	private final static List<DataEntityReferenceList> _emptyTasks = new ArrayList<DataEntityReferenceList>();

	protected Collection<DataEntityReferenceList> GetTasks(Object[] dataEntities) {
		if (_refSchema == null || dataEntities == null || dataEntities.length == 0) {
			return _emptyTasks;
		}
		DataEntityWalkerListner listner = new DataEntityWalkerListner() {
			public void callback(DataEntityWalkerEventArgs e) {
				for (DataEntityReferenceSchemaItem item : _refSchema
						.getItemsByPropertyPath(e.getPropertyStock().getPropertyPath(), true)) {
					// lastKey and list remember the task used for the previous entity, so a run of
					// entities referencing the same type costs one map lookup: for types A, A, B
					// the lookups happen at the first A and at B.
					String lastKey = "";
					DataEntityReferenceList list = null;
					for (Object dataEntity : e.getDataEntities()) {
						Object oid = item.getReferenceOidProperty().getValueFast(dataEntity);
						if (IsDbNull(oid)) {
							continue;
						}
						
						// The referenced type is resolved per entity, and entities whose reference
						// has no type are skipped.
						IDataEntityType refDT = item.getReferenceObjectProperty().getComplexType(dataEntity);
						if (refDT==null) {
							continue;
						}
						
						String taskKey = refDT.getExtendName();
						if (!taskKey.equals(lastKey)) {
							lastKey = taskKey;
							list = _loadTasks.get(taskKey);
							if (list == null) {
								list = new DataEntityReferenceList(item.getReferenceObjectProperty().getComplexType(dataEntity));
								_loadTasks.put(taskKey, list);
							}
						}
						RefObject<DataEntityReference> ref_obj = new RefObject<DataEntityReference>(null);
						AutoDataEntityReference entityRef;
						if(list==null) {
							// 找不到引用类型对应的加载任务
							throw new KDException(BosErrorCode.bOS, "loadReferenceObject error,can not find refDT task");
						}
						else if (list.TryGet(oid, ref_obj)) {
							entityRef = (AutoDataEntityReference) ref_obj.argvalue;
						} else {
							entityRef = new AutoDataEntityReference(oid);
							list.add(entityRef);
						}
						// The name is overwritten by the latest owner's property, and DoTasks uses
						// it to choose one where clause for the whole batch.
						entityRef.setReferencePropertyName(item.getReferenceObjectProperty().getName());
						entityRef.list.add(Tuple.create(item.getReferenceObjectProperty(), dataEntity));
						// A reference already loaded by an earlier call is not read again, so the
						// new owner gets the loaded object here.
						if (entityRef.getDataEntity() != null) {
							entityRef.loadInto(item.getReferenceObjectProperty(), dataEntity);
						}
					}
				}
			}
		};
		OrmUtils.DataEntityWalker(Arrays.asList(dataEntities), _dt, listner,this._onlyDbProperty);
		return _loadTasks.values();
	}

	/**
	 * Null, an Integer or Long zero and a blank string mean no reference; every other oid type,
	 * such as a BigDecimal zero, counts as set.
	 */
	private static boolean IsDbNull(Object oid) {
		if (oid == null) {
			return true;
		}
		if (oid instanceof Integer) {
			return (Integer) oid == 0;
		}
		if (oid instanceof Long) {
			return (Long) oid == 0;
		}
		if (oid instanceof String) {
			return StringUtils.isBlank((String) oid);
		}
		return false;
	}

	/**
	 * Reference that remembers each (property, owner) pair holding its oid and fills all of them
	 * when its entity is set.
	 */
	private final static class AutoDataEntityReference extends DataEntityReference {

		private String privateReferencePropertyName;

		public String getReferencePropertyName() {
			return privateReferencePropertyName;
		}

		public void setReferencePropertyName(String value) {
			privateReferencePropertyName = value;
		}

		public AutoDataEntityReference(Object oid) {
			super(oid);
		}

		@Override
		public Object getDataEntity() {
			return super.getDataEntity();
		}

		@Override
		public void setDataEntity(Object value) {
			// Null clears the entity without touching owners; setting the same instance again does
			// nothing, and a different instance is loaded into every recorded owner.
			if (value == null) {
				super.setDataEntity(value);
			} else if (super.getDataEntity() != value) {
				super.setDataEntity(value);
				for (Tuple<IComplexProperty, Object> item : list) {
					loadInto(item.item1, item.item2);
				}
			}
		}

		/**
		 * The cache type is taken from the first recorded property; all holders are assumed to
		 * share that referenced type. Shared cache types put the same instance into every owner;
		 * other types get a separate clone per owner, so edits in one owner do not leak into
		 * another.
		 */
		private void loadInto(IComplexProperty prop, Object owner) {
			Object value = getDataEntity();
			IDataEntityType dt = list.get(0).item1.getComplexType();
			// 对于null类型的复杂属性,采用浅拷贝
			if (dt == null || dt.getCacheType() == DataEntityCacheType.Share) {
				prop.loadValue(owner, value);
			} else {
				prop.loadValue(owner, OrmUtils.clone((DynamicObject) value, false, false));
			}
		}

		/**
		 * Owners in the order the walker met them; the first entry also decides the cache type in
		 * loadInto.
		 */
		public ArrayList<Tuple<IComplexProperty, Object>> list = new ArrayList<Tuple<IComplexProperty, Object>>();
	}

	protected void DoTasks(Collection<DataEntityReferenceList> tasks) {
		// An empty map means no task gets a where clause.
		DoTasks(tasks, new HashMap<String, String>());
	}

	protected void DoTasks(Collection<DataEntityReferenceList> tasks, HashMap<String, String> dictReferenceWhere) {
		if (tasks == null || tasks.size() == 0) {
			return;
		}
		for (DataEntityReferenceList task : tasks) {
			// Only oids not yet loaded are read; a task with none is skipped.
			Object[] oids = task.GetNotLoadedOids();
			if (oids.length > 0) {
				String sql = "";
				RefObject<DataEntityReference> ref_obj = new RefObject<DataEntityReference>(null);
				AutoDataEntityReference item = null;
				// The first unloaded oid's reference supplies the property name used as the key
				// into dictReferenceWhere.
				if (task.TryGet(oids[0], ref_obj)) {
					item = (AutoDataEntityReference) ref_obj.argvalue;
				} else {
					item = new AutoDataEntityReference(oids[0]);
					task.add(item);
				}
				Object[] dataEntities;
				// If dictReferenceWhere maps that property name to SQL, the batch is read with
				// both the oids and that SQL; otherwise it is read by oids alone.
				if (dictReferenceWhere.size() > 0
						&& (sql = dictReferenceWhere.get(item.getReferencePropertyName())) != null) {
					ReadWhere where = new ReadWhere(oids);
					where.setWhereSql(sql);
					dataEntities = Read(task.getDataEntityType(), where);
				} else {
					dataEntities = Read(task.getDataEntityType(), oids);
				}

				Map(task, dataEntities);
			}
		}
	}

	/**
	 * Rows are matched to references by the referenced type's primary key; rows with no matching
	 * reference are ignored, and a null result leaves every reference unloaded.
	 */
	private static void Map(DataEntityReferenceList task, Object[] dataEntities) {
		if (dataEntities == null) {
			return;
		}
		ISimpleProperty pk = task.getDataEntityType().getPrimaryKey();
		assert pk != null;
		DataEntityReference refItem = null;
		for (Object item : dataEntities) {
			Object oid = pk.getValue(item);
			RefObject<DataEntityReference> refItemRef = new RefObject<DataEntityReference>(refItem);
			boolean found = task.TryGet(oid, refItemRef);
			refItem = refItemRef.argvalue;
			if (found) {
				refItem.setDataEntity(item);
			}
		}
	}

	/**
	 * Overridable; the default reads through a new DataManager for the referenced type on each
	 * call.
	 */
	protected Object[] Read(IDataEntityType dt, Object[] oids) {
		return new DataManager(dt).read(oids);
	}

	protected Object[] Read(IDataEntityType dt, ReadWhere where) {
		return new DataManager(dt).read(where);
	}
}
