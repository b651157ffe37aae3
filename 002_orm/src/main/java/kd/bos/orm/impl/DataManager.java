/*
 * Wraps a DataManagerImplement built for one entity type and passes reads, selects, mapping
 * lookups and paging straight through to it. Save, update and delete also evict entries from the
 * entity cache. save and update first collect the main-table keys from each entity's primary-key
 * snapshot, then run the write, then evict those keys through a DataEntityCacheManager for the
 * same type. When no keys were found, they remove entries for the whole type instead. delete
 * evicts the keys it was given after the delete runs, and the single-entity and list overloads
 * funnel into the array forms.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISaveDataSet;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DBRoute;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.datamanager.ReadWhere;

public class DataManager implements IDataManager{
	/**
	 * Receives every call; because it is set once in the constructor, setDataEntityType changes
	 * the type held here, which later cache eviction also reads.
	 */
	private IDataManager impl;
	
	public DataManager(IDataEntityType dataEntityType) {
		// The route comes from the type's own route key; the package-private constructor below
		// lets callers in this package supply another route.
		this(dataEntityType, new DBRoute(dataEntityType.getDBRouteKey()));
	}
	
	DataManager(IDataEntityType dataEntityType, DBRoute dbRoute) {
		this.impl = new DataManagerImplement(dataEntityType, dbRoute);
	}
	
	@Override
	public IDataEntityType getDataEntityType() {
		return this.impl.getDataEntityType();
	}

	@Override
	public void setDataEntityType(IDataEntityType dataEntityType) {
		this.impl.setDataEntityType(dataEntityType);
	}

	@Override
	public Object read(Object pk) {
		return this.impl.read(pk);
	}

	@Override
	public Object[] read(List<Object> pks) {
		return this.impl.read(pks);
	}

	@Override
	public Object[] read(Object[] pks) {
		return this.impl.read(pks);
	}

	@Override
	public Object[] read(ReadWhere where) {
		return this.impl.read(where);
	}

	@Override
	public List<Object> select(String where) {
		return this.impl.select(where);
	}

	@Override
	public List<Object> select(List<Object> pks) {
		return this.impl.select(pks);
	}

	@Override
	public ISaveDataSet getSaveDataSet(Object[] dataEntities, boolean includeDefaultValue) {
		return this.impl.getSaveDataSet(dataEntities, includeDefaultValue);
	}

	@Override
	public void save(Object dataEntity) {
		// Wrapped in a one-element array so a single save also goes through the cache eviction of
		// the array overload; commitSnapData then defaults to true.
		this.save(new Object[]{dataEntity});
	}

	@Override
	public void save(Object[] dataEntities) {
		this.save(dataEntities, true);
	}

	@Override
	public void save(Object[] dataEntities, boolean commitSnapData) {
		// Keys are read before the write, so eviction uses the snapshot as it stood when save was
		// called.
		Object[] updatePks = this.getUpdatePks(this.impl.getDataEntityType(), dataEntities);
		this.impl.save(dataEntities, commitSnapData);
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(this.impl.getDataEntityType());
		// An empty key list, for example entities with no snapshot for the main table, cannot
		// target single entries, so all entries for the type are removed through removeByFilterDt.
		if(updatePks.length > 0) {
			cacheManager.removeByPrimaryKey(updatePks);
		}else {
			cacheManager.removeByFilterDt();
		}
	}

	@Override
	public void commitSnapData(Object[] dataEntities) {
		this.impl.commitSnapData(dataEntities);	
	}

	@Override
	public boolean delete(Object pk) {
		// True when at least one row was reported deleted; a count of 0 gives false.
		return this.delete(new Object[] { pk }) > 0;
	}

	@Override
	public int delete(List<? extends Object> pks) {
		return this.delete(pks.toArray());
	}

	@Override
	public int delete(Object[] pks) {
		// Eviction follows the delete and uses every requested key, including keys that matched no
		// row.
		int count = this.impl.delete(pks);
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(this.impl.getDataEntityType());
		cacheManager.removeByPrimaryKey(pks);
		return count;
	}

	@Override
	public boolean tryGetTableMaping(String path, RefObject<DbMetadataTable> table, RefObject<String> errorMessage) {
		return this.impl.tryGetTableMaping(path, table, errorMessage);
	}

	@Override
	public boolean tryGetColumnMaping(String path, RefObject<DbMetadataColumn> column, RefObject<String> errorMessage) {
		return this.impl.tryGetColumnMaping(path, column, errorMessage);
	}

	@Override
	public DataEntityTypeMap getDataEntityTypeMap() {
		return this.impl.getDataEntityTypeMap();
	}

	@Override
	public void setStartRowIndex(int start) {
		this.impl.setStartRowIndex(start);

	}

	@Override
	public void setPageSize(Integer pageSize) {
		this.impl.setPageSize(pageSize);

	}

	@Override
	public void update(Object[] dataEntities) {
		// Same collect, write, evict order as save, with the same type-wide fallback when no keys
		// are found.
		Object[] updatePks = this.getUpdatePks(this.impl.getDataEntityType(), dataEntities);
		this.impl.update(dataEntities);
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(this.impl.getDataEntityType());
		if(updatePks.length > 0) {
			cacheManager.removeByPrimaryKey(updatePks);
		}else {
			cacheManager.removeByFilterDt();
		}
	
	}

	/**
	 * For each entity, the first snapshot whose TableName equals the type alias ignoring case
	 * contributes all its Oids and ends that entity's search; null Oids contribute nothing.
	 * Entities without a snapshot set are skipped and duplicates are kept, so Oids [5] and [5, 7]
	 * yield [5, 5, 7].
	 */
	private Object[] getUpdatePks(IDataEntityType dt, Object[] dataEntities) {
		List<Object> pks = new ArrayList<>();
		for(int rowIndex = 0; rowIndex < dataEntities.length; rowIndex += 1) {
			PkSnapshotSet snapshotSetTemp = dt.getPkSnapshot(dataEntities[rowIndex]);
			if(snapshotSetTemp != null) {
				for(PkSnapshot item : snapshotSetTemp.Snapshots) {
					if(!item.TableName.equalsIgnoreCase(dt.getAlias())) {
						continue;
					}
					if(item.Oids == null) {
						break;
					}
					for(Object id : item.Oids) {
						pks.add(id);
					}
					break;
				}
			}
		}
		return pks.toArray();
	}

	@Override
	public void setOption(OperateOption option) {
		this.impl.setOption(option);
		
	}
	
	
}
