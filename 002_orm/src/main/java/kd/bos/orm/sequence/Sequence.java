/*
 * Base class for database sequence objects, one per key, that hand out blocks of Integer or Long
 * ids. A subclass fills in the dialect SQL fields and implements repairMaxValue. getSequence
 * formats the sequence query with a name derived from the key and runs it in its own transaction.
 * If that fails, it creates the sequence under a lock, starting just past the table's largest
 * primary key, and retries once. getTableMaxSeq never returns less than 100000, so new sequences
 * start at 100001 or higher.
 */
package kd.bos.orm.sequence;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.util.StringUtil;

public abstract class Sequence {

	/**
	 * Floor for every value that getTableMaxSeq returns.
	 */
	final static int SYSTEM_MAX_VALUE = 100000;

	/**
	 * Per-instance lock that stops the exists check and the create in autoCreateSequence from
	 * running at the same time on this object.
	 */
	private Lock lock = new ReentrantLock();

	protected String sqlSequenceObjectQuery;

	protected String createSql;

	protected String sqlSequenceQuery;

	protected String sqlTableQuery;

	protected String sqlPkQuery;

	protected DBRoute dbRoute;

	private static final String FORMAT = "Error:%s";

	public Sequence(DBRoute dbRoute) {
		this.dbRoute = dbRoute;
	}

	public boolean hasTableExists(String tableName) {
		// The name is upper-cased and bound as a VARCHAR (JDBC type 12); a null or zero count
		// means the table is absent.
		return DB.query(this.dbRoute, this.sqlTableQuery,
				new Object[] { new SqlParameter(":A", 12, tableName.toUpperCase()) },
				new ResultSetHandler<Boolean>() {

					@Override
					public Boolean handle(ResultSet rs) throws Exception {
						if (rs.next()) {
							Object count = rs.getObject(1);
							return (count != null) && (((Number) count).intValue() > 0);
						}
						return Boolean.FALSE;
					}
				});
	}

	public long getTableMaxSeq(String tableName) {
		// Returns 100000 for an empty name, a missing table, a table with no primary key row, a
		// null maximum or a String maximum. Otherwise it returns the maximum raised to at least
		// 100000: 42 gives 100000, and 250000 stays 250000.
		if (StringUtil.isEmpty(tableName)) {
			return SYSTEM_MAX_VALUE;
		}

		if (hasTableExists(tableName)) {
			Object pkField = DB.query(this.dbRoute, this.sqlPkQuery, new Object[] { tableName.toUpperCase() },
					new ResultSetHandler<Object>() {
						@Override
						public Object handle(ResultSet rs) throws Exception {
							if (rs.next()) {
								return rs.getObject(1);
							}
							// With no primary key row, FALSE is returned rather than null; the
							// check below treats it the same as null.
							return Boolean.FALSE;
						}
					});
			if (pkField == null || Boolean.FALSE.equals(pkField)) {
				return SYSTEM_MAX_VALUE;
			}

			// Takes the first primary key column returned and reads its largest value.
			String sql = String.format("/*dialect*/ select max(t.%s) from %s t", pkField,tableName);
			Object maxValue = DB.query(this.dbRoute, sql, null, new ResultSetHandler<Object>() {
				@Override
				public Object handle(ResultSet rs) throws Exception {
					if (rs.next()) {
						return rs.getObject(1);
					}
					return Boolean.FALSE;
				}
			});
			if ((maxValue == null) || (maxValue instanceof String)) {
				return SYSTEM_MAX_VALUE;
			}
			long   maxValueLong = SYSTEM_MAX_VALUE;

			// Parses the value through toString, so the maximum must be a whole number.
			maxValueLong =Long.parseLong(maxValue.toString());

			return Math.max(maxValueLong, SYSTEM_MAX_VALUE);
		}

		return SYSTEM_MAX_VALUE;
	}

	public String getSequenceNameByKey(String tableName) {
		// Example: t_order becomes Z_order, and orders becomes Z_orders.
		if (tableName.startsWith("t_")) {
			return "Z_" + tableName.substring(2);
		}
		return "Z_" + tableName;
	}

	abstract void repairMaxValue(String seqName, String tableName, long seqValue) throws SQLException;

	public boolean hasSequence(String seqName) {
		return DB.query(this.dbRoute, this.sqlSequenceObjectQuery,
				new Object[] { new SqlParameter(":A", 12, seqName.toUpperCase()) }, new ResultSetHandler<Boolean>() {
					@Override
					public Boolean handle(ResultSet rs) throws Exception {
						if (rs.next()) {
							Object count = rs.getObject(1);
							return (count != null) && (((Number) count).intValue() > 0);
						}
						return Boolean.FALSE;
					}
				});
	}

	public void autoCreateSequence(String seqName, String tableName) {

		if (StringUtil.isEmpty(tableName)) {
			throw new KDException(BosErrorCode.variableNotValid, new Object[] { "tableName is empty" });
		}

		// Names longer than 30 characters are rejected before any database work.
		if (seqName.length() > 30) {
			throw new KDException(BosErrorCode.variableNotValid,
					new Object[] { BosRes.get("bos-ormengine", "Sequence_0",
							"哦，真糟糕，为表{0}建立的序列{1}时发现表名称太长了（超过了30个字符），尝试在BOS设计器中修订表名称。",
							new Object[] { tableName, seqName }) });
		}
		this.lock.lock();
		try {
			// Checked under the lock, so a caller that arrives after another caller has created
			// the sequence returns without creating a second one.
			if (hasSequence(seqName)) {
				return;
			}

			// An empty table gives 100000 + 1 = 100001 as the first value.
			long currentValue = getTableMaxSeq(tableName) + 1;
			String createSql = String.format(this.createSql, new Object[] { seqName, Long.valueOf(currentValue) });
			try {
				DB.execute(this.dbRoute, createSql, null);
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.sQL,
						new Object[] { String.format("Error:%s. seqName:%s", new Object[] { e.getMessage(), seqName }) });
			}
		} finally {
			this.lock.unlock();
		}
	}

	public <T> T[] getSequence(T[] arrayType, String key, int count) {
		return getSequence(arrayType, key, count, true);
	}

	private <T> T[] getSequence(T[] arrayType, String key, int count, boolean retry) {
		String seqName = getSequenceNameByKey(key);
		String sqlSequenceQuery = String.format(this.sqlSequenceQuery, new Object[] { seqName });
		try {
			TXHandle h = TX.requiresNew("getSequence");

			try {

				// The count is bound as an INTEGER, JDBC type 4.
				SqlParameter[] params = { new SqlParameter(":count", 4, Integer.valueOf(count)) };
				if (arrayType.getClass().getComponentType() == Integer.class) {
					// Only the first row's value is read, and the block is built as that value
					// plus 0 through count minus 1. An empty result gives a block that starts at
					// 0.
					int seq2 = DB.query(this.dbRoute, sqlSequenceQuery, params, new ResultSetHandler<Integer>() {
							@Override
							public Integer handle(ResultSet rs) throws Exception {
								if (rs.next()) {
								  return Integer.valueOf(rs.getInt(1));
								}
							   return Integer.valueOf(0);
							}
					});
					Integer[] seqList = new Integer[count];
					for (int i = 0; i < count; i++) {
						seqList[i] = (seq2 + i);
					}
					return (T[]) seqList;

				}
				long seq2 = DB.query(this.dbRoute, sqlSequenceQuery, params, new ResultSetHandler<Long>() {
							@Override
							public Long handle(ResultSet rs) throws Exception {
							   if (rs.next()) {
								    return Long.valueOf(rs.getLong(1));
							   }
							   return Long.valueOf(0);
							}
				   });
				Long[] seqList = new Long[count];
				for (int i = 0; i < count; i++) {
					seqList[i] = (seq2 + i);
				}
				return (T[]) seqList;

			} catch (Exception e) {
				// Rolls back the new transaction before the error reaches the retry handling
				// below.
				h.markRollback();
				throw e;
			} finally {
				h.close();
			}

		} catch (Exception e) {
			// The retry flag allows one create-and-retry round; a second failure is wrapped and
			// thrown.
			if (!retry) {
				throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", new Object[]{e.getMessage()}) });
			}

			// Creation runs in its own transaction, which is marked for rollback if it fails.
			TXHandle h = TX.requiresNew("getSequence2");
			try {
				autoCreateSequence(seqName, key);
			} catch (Exception e2) {
			 h.markRollback();
			 throw new KDException(e2, BosErrorCode.sQL, new Object[] { String.format("Error:%s", new Object[]{e.getMessage()}) });
			} finally {
		        h.close();
			}
			try {
				return getSequence(arrayType, key, count, false);
			} catch (Exception e2) {
				throw new KDException(e2, BosErrorCode.sQL, new Object[] { String.format("Error:%s", new Object[]{e.getMessage()}) });
			}
		}
	}

	public <T> void repairSequence(T[] arrayType, String key, String seqName, String tableName, boolean isInt32) {

		long seqValue = 0;
		// Takes one real value from the sequence, so the sequence advances by one even before any
		// repair.
		if (isInt32) {
			// Reads the element as a Number, since getSequence returns Integer or Long elements.
			seqValue = (((Number) getSequence(arrayType, key, 1)[0]).intValue());
		} else {
			seqValue = (((Number) getSequence(arrayType, key, 1)[0]).longValue());
		}
		// One past the value just taken; repairMaxValue compares this with the table maximum.
		seqValue++;
		try {
			repairMaxValue(seqName, tableName, seqValue);
		} catch (SQLException e) {
		   throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", new Object[]{e.getMessage()}) });
		}
	}

	/**
	 * Subclasses that cannot repair return false, and SequenceReader then skips its repair check.
	 */
	public boolean repairMaxSeq() {
		return true;
	}

}
