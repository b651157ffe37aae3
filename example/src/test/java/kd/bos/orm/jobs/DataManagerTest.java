/*
 * Tests save, read, update and delete through DataManager on a bill stored in four tables. These
 * are the main table, an ext table for properties in table group "ext", a locale table for names,
 * and an entry table. Tables and types are rebuilt before each test, so every test starts empty.
 * Expected table contents are checked with rows, and newBill and newRow build the test data with
 * predictable ids.
 */
package kd.bos.orm.jobs;

import static kd.bos.orm.jobs.JobTables.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.dataentity.EntryReader;
import kd.bos.orm.impl.DataManager;

/** The write and read rules under save/load/delete, through the low-level DataManager. */
class DataManagerTest {
	private static final DBRoute ROUTE = new DBRoute("test");
	private DynamicObjectType bill;
	private EntryType entry;

	@BeforeEach
	void createTypesAndTables() {
		// Dropping and recreating all four tables keeps rows from one test out of the next.
		JobTables.exec("DROP TABLE IF EXISTS t_dm_bill, t_dm_bill_ext, t_dm_bill_l, t_dm_billentry",
				"CREATE TABLE t_dm_bill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fflag CHAR(1), fcount INT NOT NULL)",
				"CREATE TABLE t_dm_bill_ext (fid BIGINT PRIMARY KEY, fremark VARCHAR(100))",
				"CREATE TABLE t_dm_bill_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(50))",
				"CREATE TABLE t_dm_billentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fqty NUMERIC(19,4))");
		bill = new DynamicObjectType("dm_bill");
		bill.setAlias("t_dm_bill");
		bill.setDBRouteKey(ROUTE.getRouteKey());
		bill.registerSimpleProperty(simple("id", long.class, "fid", Types.BIGINT, 0L, true));
		bill.registerSimpleProperty(simple("billno", String.class, "fbillno", Types.VARCHAR, null, false));
		bill.registerSimpleProperty(simple("flag", boolean.class, "fflag", Types.CHAR, false, false));
		// newBill never sets count, yet fcount is NOT NULL; the property carries a default value
		// of 0.
		bill.registerSimpleProperty(simple("count", int.class, "fcount", Types.INTEGER, 0, false));
		DynamicSimpleProperty remark = simple("remark", String.class, "fremark", Types.VARCHAR, null, false);
		// Table group "ext" stores remark in t_dm_bill_ext under the same fid. The assertions read
		// it back by joining on fid.
		remark.setTableGroup("ext");
		bill.registerSimpleProperty(remark);
		bill.getOrCreateLocaleType().registerSimpleProperty(simple("name", String.class, "fname", Types.VARCHAR, null, false));
		entry = new EntryType("dm_entry");
		entry.setAlias("t_dm_billentry");
		entry.registerSimpleProperty(simple("id", long.class, "fentryid", Types.BIGINT, 0L, true));
		entry.registerSimpleProperty(simple("seq", int.class, "fseq", Types.INTEGER, 0, false));
		entry.registerSimpleProperty(simple("qty", BigDecimal.class, "fqty", Types.DECIMAL, BigDecimal.ZERO, false));
		bill.registerCollectionProperty(new EntryProp("entryentity", entry));
	}

	@Test
	void savesReadsResavesAndDeletesABillWithEntryLocaleAndGroupRows() {
		new DataManager(bill).save(newBill(1L, 3));
		DynamicObject read = (DynamicObject) new DataManager(bill).read(1L);
		assertEquals("B1", read.getString("billno"));
		assertTrue(read.getBoolean("flag"));
		assertEquals("remark1", read.getString("remark"));
		assertEquals("[11, 12, 13]", ids(read.getDynamicObjectCollection("entryentity")));
		assertEquals(2, ((List<?>) read.get("multilanguagetext")).size());
		// A bill just read is not dirty.
		assertFalse(bill.isDirty(read));

		DynamicObjectCollection rows = read.getDynamicObjectCollection("entryentity");
		// Removes row 12, changes row 11's qty to 7 and appends row 14. After the save, the entry
		// table holds 11, 13 and 14; 13 keeps its qty of 3.
		rows.remove(1);
		rows.get(0).set("qty", new BigDecimal("7"));
		rows.add(newRow(14L, 4));
		read.set("billno", "B1b");
		new DataManager(bill).save(read);
		assertEquals("[B1b|1|remark1]", rows("SELECT b.fbillno, b.fflag, e.fremark FROM t_dm_bill b JOIN t_dm_bill_ext e ON e.fid = b.fid"));
		assertEquals("[11|7.0000, 13|3.0000, 14|4.0000]", rows("SELECT fentryid, fqty FROM t_dm_billentry ORDER BY fseq"));

		new DataManager(bill).save(newBill(2L, 1));
		// Id 99 does not exist, so only one bill is deleted. Bill 2 then remains with one row in
		// each table, where the locale count is divided by 2 for its two languages.
		assertEquals(1, new DataManager(bill).delete(new Object[] { 1L, 99L }));
		assertEquals("[1|1|1|1]", rows("SELECT (SELECT COUNT(1) FROM t_dm_bill), (SELECT COUNT(1) FROM t_dm_bill_ext),"
				+ " (SELECT COUNT(1) FROM t_dm_billentry), (SELECT COUNT(1) FROM t_dm_bill_l) / 2"));
	}

	@Test
	void pagesEntriesKeepsTheRowsOfOtherPagesAndShiftsTheirSequenceOnSave() {
		new DataManager(bill).save(newBill(1L, 5));
		DataManager manager = new DataManager(bill);
		manager.setStartRowIndex(0);
		manager.setPageSize(2);
		// The read starts at row 0 with a page size of 2, so it loads rows 11 and 12 out of 11 to
		// 15. The entry row count still reports all 5.
		DynamicObject read = (DynamicObject) manager.read(1L);
		DynamicObjectCollection rows = read.getDynamicObjectCollection("entryentity");
		assertEquals("[11, 12]", ids(rows));
		assertEquals(5, read.getDataEntityState().getEntryRowCount("entryentity"));

		// fetchEntryRows replaces the collection's contents with the next page, rows 13 and 14.
		new EntryReader().fetchEntryRows(rows, 2, 2);
		assertEquals("[13, 14]", ids(rows));
		rows.get(0).set("qty", BigDecimal.TEN);
		rows.add(newRow(16L, 5));
		new DataManager(bill).save(read);
		// Rows 11 and 12 from the other page stay as they were. The new row 16 takes seq 5 and row
		// 15 moves to seq 6, so the count becomes 6.
		assertEquals("[11|1|1.0000, 12|2|2.0000, 13|3|10.0000, 14|4|4.0000, 16|5|5.0000, 15|6|5.0000]",
				rows("SELECT fentryid, fseq, fqty FROM t_dm_billentry ORDER BY fseq"));
		assertEquals(6, read.getDataEntityState().getEntryRowCount("entryentity"));
	}

	@Test
	void updatesOnlyTheSetValuesOfObjectsNotReadAndSavesSeveralAtOnce() {
		// Two bills in one call: 1 + 2 entry rows give 3.
		new DataManager(bill).save(new Object[] { newBill(1L, 1), newBill(2L, 2) });
		assertEquals("[3]", rows("SELECT COUNT(1) FROM t_dm_billentry"));
		// Built without a read and with only id and billno set. update writes billno alone, so
		// remark2 and both entry rows of bill 2 remain.
		DynamicObject notRead = new DynamicObject(bill);
		notRead.set("id", 2L);
		notRead.set("billno", "changed");
		new DataManager(bill).update(new Object[] { notRead });
		assertEquals("[changed|remark2|2]", rows("SELECT b.fbillno, e.fremark, (SELECT COUNT(1) FROM t_dm_billentry r WHERE r.fid = b.fid)"
				+ " FROM t_dm_bill b JOIN t_dm_bill_ext e ON e.fid = b.fid WHERE b.fid = 2"));
	}

	/**
	 * Entry ids are id * 10 + i; for example, bill 1 with 3 rows gets 11, 12 and 13. Locale rows
	 * get pkid id + lang, such as "1zh_CN".
	 */
	private DynamicObject newBill(long id, int rowCount) {
		DynamicObject obj = new DynamicObject(bill);
		obj.set("id", id);
		obj.set("billno", "B" + id);
		obj.set("flag", true);
		obj.set("remark", "remark" + id);
		LocaleDynamicObjectCollection names = (LocaleDynamicObjectCollection) obj.get("multilanguagetext");
		for (String lang : new String[] { "zh_CN", "en_US" }) {
			DynamicObject name = names.getOrCreateItemByLocaleId(lang);
			name.set("pkid", id + lang);
			name.set("name", lang + id);
		}
		for (int i = 1; i <= rowCount; i++) {
			obj.getDynamicObjectCollection("entryentity").add(newRow(id * 10 + i, i));
		}
		return obj;
	}

	private DynamicObject newRow(long id, int seq) {
		DynamicObject row = new DynamicObject(entry);
		row.set("id", id);
		row.set("seq", seq);
		// qty equals seq, so row 13 holds 3.0000 unless it is changed.
		row.set("qty", BigDecimal.valueOf(seq));
		return row;
	}

	private static String ids(List<DynamicObject> rows) {
		List<Object> ids = new ArrayList<>();
		// Collects primary keys in the collection's order.
		rows.forEach(row -> ids.add(row.getPkValue()));
		return ids.toString();
	}

	/**
	 * Wraps Jobs.simple and adds a default value to the property.
	 */
	private static DynamicSimpleProperty simple(String name, Class<?> type, String column, int dbType, Object dflt, boolean pk) {
		DynamicSimpleProperty p = Jobs.simple(name, type, column, dbType, pk);
		p.setDefaultValue(dflt);
		return p;
	}
}
