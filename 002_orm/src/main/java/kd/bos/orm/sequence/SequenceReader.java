/*
 * Fills empty primary keys on data entities and hands out id blocks. autoSetPrimaryKey walks the
 * entity tree. For each entity type with a primary key, it collects the entities whose key is
 * null, empty or zero and assigns them new values by key type: int and long come from the sequence
 * keyed by the type's alias, String from ID.genStringIds, and UUID at random. Both constructors
 * use the IDService singleton.
 */
package kd.bos.orm.sequence;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DataEntityWalkerEventArgs;
import kd.bos.dataentity.entity.DataEntityWalkerListner;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.id.ID;

public class SequenceReader {
	private static final int SYSTEM_MAX_VALUE = 100000;
	/**
	 * Always the IDService instance, whose repairMaxSeq returns false, so getSequences hands back
	 * its result directly.
	 */
	private final Sequence sequence;

	/**
	 * Set only by the one-argument constructor and used by existRecodes.
	 */
	private DBRoute dbRoute;
	public SequenceReader(){
		this.sequence = IDServiceSequence.instance;
	}
	public SequenceReader(DBRoute dbRoute) {
		this.dbRoute = dbRoute;

		this.sequence = IDServiceSequence.instance;
	}

	public static UUID[] getGuidSequence(int len) {
		UUID[] ids = new UUID[len];
		for (int i = 0; i < len; i++) {
			ids[i] = UUID.randomUUID();
		}
		return ids;
	}

	public static String[] getStringSequence(int len) {
	    return ID.genStringIds(len);
	}

	private boolean existRecodes(String tableName) {
		// Uses a top 1 query and reads the first column as an int; any returned row gives true.
		String sql = "select top 1 1 from " + tableName;
		return DB.query(this.dbRoute, sql, null, new ResultSetHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				if (rs.next()) {
					return rs.getInt(1) > 0;
				}
				return false;
			}
		});
	}

	private <T> void setPropValue(List<Object> toDoList, ISimpleProperty pkProperty, T[] pkValues) {
		int i = 0;
		for (Object item : toDoList) {
			pkProperty.setValue(item, pkValues[i]);
			i++;
		}
	}

	private void setPropValue(List<Object> toDoList, ISimpleProperty pkProperty, String[] pkValues) {
		int i = 0;
		for (Object item : toDoList) {
			pkProperty.setValue(item, pkValues[i]);
			i++;
		}
	}

	private void setPropValue(List<Object> toDoList, ISimpleProperty pkProperty, UUID[] pkValues) {
		int i = 0;
		for (Object item : toDoList) {
			pkProperty.setValue(item, pkValues[i]);
			i++;
		}
	}

	private <T> void setPrimaryKey(Object[] dataEntities, ISimpleProperty pkProperty, String tableName) {
		List<Object> toDoList = new ArrayList<Object>();
		for (Object dataEntity : dataEntities) {
			if (dataEntity != null) {
			    T currentValue = (T) pkProperty.getValueFast(dataEntity);
				// Null, an empty String and a Number whose long value is zero all count as unset;
				// any other value is kept.
				if ((currentValue == null) || ((currentValue instanceof String) && (((String) currentValue).length() == 0))
						|| ((currentValue instanceof Number) && (((Number) currentValue).longValue() == 0L))) {
					toDoList.add(dataEntity);
				}
			}
		}
		if (toDoList.size() > 0) {
			Class<?> type = pkProperty.getPropertyType();
			// Compares against the primitive int and long classes; key types other than int, long,
			// String and UUID get no values.
			if (type == Integer.TYPE) {
				setPropValue(toDoList, pkProperty, getSequences(new Integer[0], tableName, toDoList.size()));
			} else if (type == Long.TYPE) {
				setPropValue(toDoList, pkProperty, getSequences(new Long[0], tableName, toDoList.size()));
			} else if (type == String.class) {
				setPropValue(toDoList, pkProperty, getStringSequence(toDoList.size()));
			} else if (type == UUID.class) {
				setPropValue(toDoList, pkProperty, getGuidSequence(toDoList.size()));
			}
		}
	}

	private static String getSequenceName(IDataEntityType dt) {
		return dt.getName();
	}

	private <T> void repairMaxSeq(T[] arrayType, T[] iret, String key, int count) {
		if (existRecodes(key)) {
			String seqName = this.sequence.getSequenceNameByKey(key);
			try {
				// Passes 100001 as the sequence value, which is the start a new sequence gets from
				// getTableMaxSeq + 1.
				this.sequence.repairMaxValue(seqName, key, 100001L);
			} catch (SQLException e) {
				throw SecureExceptionUtil.wrapSQLException(e);
			}
			iret = this.sequence.getSequence(arrayType, key, count);
		}
	}

	public <T> T[] getSequences(T[] arrayType, String tableName, int count) {
		T[] iret;
		
		iret = this.sequence.getSequence(arrayType, tableName, count);

		// Repair applies only when the first id is 100001, the start of a newly created sequence,
		// and existRecodes finds the table already holds rows.
		if (this.sequence.repairMaxSeq()) {

		   if (arrayType.getClass().getComponentType() == Integer.class) {
			   if (((Integer) iret[0]).intValue() == 100001) {
			      repairMaxSeq(arrayType, iret, tableName, count);
			   }
		   } else {
			  if (((Long) iret[0]).longValue() == 100001L) {
			     repairMaxSeq(arrayType, iret, tableName, count);
			  }
		   }

		   return SetValueHandler.getValue(arrayType, iret);
		}
		  return iret;
	}

	public void autoSetPrimaryKey(Object[] dataEntities, IDataEntityType entityType) {
		autoSetPrimaryKey(Arrays.asList(dataEntities), entityType);
	}

	public void autoSetPrimaryKey(List<? extends Object> dataEntities, IDataEntityType entityType) {
		DataEntityWalkerListner action = new DataEntityWalkerListner() {
			@Override
			public void callback(DataEntityWalkerEventArgs e) {
				ISimpleProperty pkProperty = e.getDataEntityType().getPrimaryKey();
				if (pkProperty != null) {
					// The entity type's alias serves as the table name for the sequence key.
					SequenceReader.this.setPrimaryKey(e.toArray(), pkProperty, e.getDataEntityType().getAlias());
				}
			}
		};
		OrmUtils.DataEntityWalker(dataEntities, entityType, action, true);
	}
}
