/*
 * Keeps counters in a plain table named sequence, one row per key, and hands out a contiguous
 * block on each call. Each call runs in a fresh transaction: it reads the row with a locking
 * select, writes the advanced value, then builds the block. If anything fails, the table is
 * created and the call is tried once more.
 */
package kd.bos.orm.sequence;

import java.sql.ResultSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class MySqlSequence extends Sequence {

	/**
	 * Used as the current counter when a key has no row, so the first block for a new key starts
	 * at 100001.
	 */
	private static final long auto_from_value = 100001;

	public MySqlSequence(DBRoute dbRoute) {
		super(dbRoute);
	}
	@Override
	public <T> T[] getSequence(T[] arrayType, String key, int count) {
		try {
			return nextSequence(arrayType, key, count);
		} catch (Exception e) {
			// Any failure is taken as a missing table. It creates the table and retries once, and a
			// failure on the retry is thrown to the caller.
			ensureCreateSequence();
			return nextSequence(arrayType, key, count);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T[] nextSequence(T[] arrayType, String key, int count) {
		TXHandle h = TX.requiresNew("getSequence");

		try {
			// Example: a stored value of 100010 with count 3 gives 100010, 100011 and 100012, and
			// stores 100013.
			long seq = getCurSequence(key);
			updateSequence(key, seq + count);
			if (arrayType.getClass().getComponentType() == Integer.class) {
				Integer[] seqList = new Integer[count];
				for (int i = 0; i < count; i++) {
					seqList[i] = (int) (seq + i);
				}
				return (T[]) seqList;

			} else {
				Long[] seqList = new Long[count];
				for (int i = 0; i < count; i++) {
					seqList[i] = (seq + i);
				}
				return (T[]) seqList;	
			}
		} finally {
			h.close();
		}
	}

	private long getCurSequence(String key) {
		// For an existing row, for update holds the row lock until the transaction opened by
		// nextSequence ends, so concurrent callers on the same key wait instead of reading the
		// same value.
		String sql = "/*dialect*/select fseq from sequence where fname =? for update";
		return DB.query(this.dbRoute, sql, new Object[] { key }, new ResultSetHandler<Long>() {

			@Override
			public Long handle(ResultSet rs) throws Exception {
				if (rs.next()) {
					return rs.getLong(1);
				}
				return auto_from_value;
			}
		});
	}
	private void updateSequence(String key, long seq) {

		String sql = "/*dialect*/update sequence set fseq=? where fname=?";
		Object[] params = { seq, key };
		// An update count of zero means the key has no row, so the value is inserted instead.
		if (DB.update(this.dbRoute, sql, params) == 0) {
			sql = "/*dialect*/insert into sequence(fname,fseq) values(?,?)";
			params = new Object[] { key, seq };
			DB.update(this.dbRoute, sql, params);
		}
	}
	private void ensureCreateSequence() {

		String sql = "/*dialect*/CREATE TABLE IF NOT EXISTS `sequence`(`fname` varchar(255) NOT NULL,`fseq` INT NOT NULL,PRIMARY KEY (`fname`)) ENGINE=InnoDB DEFAULT CHARSET=utf8";
		DB.execute(this.dbRoute, sql, null);
	}
	@Override
	public boolean repairMaxSeq() {
		return false;
	}
	@Override
	public void repairMaxValue(String seqName, String tableName, long seqValue) {
	}
}
