/*
 * Writes bills built by JobTables.newBill through ORM save, insert, update and clearDirty, then
 * checks the main, extension, entry and locale tables with plain SQL. save chooses an insert or an
 * update by whether the object has a snapshot, and on an update it writes only changed rows.
 * JobTables.create runs before each test, and assertions such as the unfiltered select of
 * t_jb_bill assume no rows left from an earlier test.
 */
package kd.bos.orm.jobs;

import static kd.bos.orm.jobs.JobTables.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

/** save, insert and update through the ORM, and the rules they rest on. */
class SaveJobTest {
	private final ORM orm = ORM.create();

	@BeforeEach
	void tables() {
		JobTables.create();
	}

	@Test
	void savesInsertsAndUpdatesObjectsWithEntryLocaleAndGroupRows() {
		// The trailing numbers are entry quantities: two entry rows, 5 and 7, as the count and the
		// later qty check show.
		DynamicObject bill = JobTables.newBill(orm, "B1", 5, 7);
		Object id = orm.save(bill);
		assertNotEquals(0L, id);
		// A single query checks the main row, its extension-table remark and its entry row count
		// of 2.
		assertEquals("[B1|remark B1|2]", rows("SELECT b.fbillno, x.fremark, (SELECT COUNT(1) FROM t_jb_billentry e"
				+ " WHERE e.fid = b.fid) FROM t_jb_bill b JOIN t_jb_bill_ext x ON x.fid = b.fid WHERE b.fid = ?", id));
		assertEquals("[en_US|bill B1, zh_CN|单据B1]", rows("SELECT flocaleid, fname FROM t_jb_bill_l WHERE fid = ? ORDER BY 1", id));
		DynamicObjectCollection lines = bill.getDynamicObjectCollection("entryentity");
		// Saving also gives each entry row an id and leaves the bill not dirty.
		assertNotEquals(0L, lines.get(0).getPkValue());
		assertFalse(bill.getDataEntityType().isDirty(bill));

		List<Object> ids = orm.insert(new DynamicObject[] { JobTables.newBill(orm, "B2"), JobTables.newBill(orm, "B3", 1) });
		assertEquals("[B2, B3]", rows("SELECT fbillno FROM t_jb_bill WHERE fid IN (?, ?) ORDER BY fid", ids.get(0), ids.get(1)));

		bill.set("billno", "B1b");
		bill.set("remark", "changed");
		lines.get(1).set("qty", BigDecimal.ONE);
		// update returns 1 for the one bill, and its main, extension and entry changes are all
		// written; the second qty becomes 1.0000.
		assertEquals(1, orm.update(List.of(bill)));
		assertEquals("[B1b|changed]", rows("SELECT b.fbillno, x.fremark FROM t_jb_bill b JOIN t_jb_bill_ext x ON x.fid = b.fid WHERE b.fid = ?", id));
		assertEquals("[5.0000, 1.0000]", rows("SELECT fqty FROM t_jb_billentry WHERE fid = ? ORDER BY fseq", id));
	}

	@Test
	void anUnchangedObjectWritesNothingAndChangedRowsAreWrittenAddedOrDeleted() {
		DynamicObject bill = JobTables.newBill(orm, "B1", 1, 2, 3);
		Object id = orm.save(bill);
		// These SQL changes bypass the ORM, so saving the unchanged bill afterwards must leave
		// them in place.
		JobTables.exec("UPDATE t_jb_bill SET fbillno = 'sql'", "UPDATE t_jb_billentry SET fqty = 9", "UPDATE t_jb_bill_l SET fname = 'sql'");
		orm.save(bill);
		assertEquals("[sql|9.0000|sql]", rows("SELECT DISTINCT b.fbillno, e.fqty, l.fname FROM t_jb_bill b"
				+ " JOIN t_jb_billentry e ON e.fid = b.fid JOIN t_jb_bill_l l ON l.fid = b.fid"));

		DynamicObjectCollection lines = bill.getDynamicObjectCollection("entryentity");
		// Removing the second row (seq 2) and adding seq 4 should delete one row and insert one.
		// The untouched rows 1 and 3 keep the SQL value 9.0000, and zh_CN keeps "sql" because only
		// en_US and zh_TW changed.
		lines.remove(1);
		DynamicObject added = new DynamicObject(lines.getDynamicObjectType());
		added.set("seq", 4);
		added.set("qty", BigDecimal.TEN);
		lines.add(added);
		bill.getLocaleString("name").put("en_US", "renamed");
		bill.getLocaleString("name").put("zh_TW", "新");
		orm.save(new DynamicObject[] { bill });
		assertNotEquals(0L, added.getPkValue());
		assertEquals("[1|9.0000, 3|9.0000, 4|10.0000]", rows("SELECT fseq, fqty FROM t_jb_billentry WHERE fid = ? ORDER BY fseq", id));
		assertEquals("[en_US|renamed, zh_CN|sql, zh_TW|新]", rows("SELECT flocaleid, fname FROM t_jb_bill_l WHERE fid = ? ORDER BY 1", id));
	}

	@Test
	void savesSeveralChangedObjectsAtOnceAsBatchUpdates() {
		DynamicObject b1 = JobTables.newBill(orm, "B1", 1), b2 = JobTables.newBill(orm, "B2", 2);
		// The first save inserts both bills; the second save finds both changed and, by this
		// test's name, writes them as batch updates, including b2's new billno.
		orm.save(new DynamicObject[] { b1, b2 });
		for (DynamicObject bill : List.of(b1, b2)) {
			bill.set("remark", "r" + bill.getString("billno"));
			bill.getDynamicObjectCollection("entryentity").get(0).set("qty", BigDecimal.TEN);
		}
		b2.set("billno", "B2b");
		orm.save(new DynamicObject[] { b1, b2 });
		assertEquals("[B1|rB1|10.0000, B2b|rB2|10.0000]", rows("SELECT b.fbillno, x.fremark, e.fqty FROM t_jb_bill b"
				+ " JOIN t_jb_bill_ext x ON x.fid = b.fid JOIN t_jb_billentry e ON e.fid = b.fid ORDER BY b.fid"));
	}

	@Test
	void savesAnObjectWithoutSnapshotAsNewAndALoadedOneAsChanged() {
		// An object made with id 42 has no snapshot, so save inserts it and returns 42.
		DynamicObject bill = orm.newDynamicObject("jb_bill", 42L);
		bill.set("billno", "new");
		assertEquals(42L, orm.save(bill));
		// The loaded object has a snapshot, so saving it updates the single row instead of
		// inserting a second one.
		DynamicObject loaded = orm.getById("jb_bill", 42L);
		loaded.set("billno", "changed");
		orm.save(List.of(loaded));
		assertEquals("[42|changed]", rows("SELECT fid, fbillno FROM t_jb_bill"));

		DynamicObject again = orm.newDynamicObject((DynamicObjectType) orm.getDataEntityType("jb_bill"));
		again.set("id", 42L);
		assertThrows(RuntimeException.class, () -> orm.save(again)); // duplicate key: no snapshot, so an insert
		assertThrows(RuntimeException.class, () -> orm.insert(loaded)); // insert drops the snapshot
	}

	@Test
	void clearDirtyClearsAnObjectAndTheRowsOfACollection() {
		DynamicObject bill = JobTables.newBill(orm, "B1", 1);
		DynamicObjectCollection lines = bill.getDynamicObjectCollection("entryentity");
		// Clearing the collection clears only its rows, so the bill stays dirty until it is
		// cleared on its own.
		orm.clearDirty(lines);
		assertFalse(lines.get(0).getDataEntityType().isDirty(lines.get(0)));
		assertTrue(bill.getDataEntityType().isDirty(bill));
		orm.clearDirty(bill);
		assertFalse(bill.getDataEntityType().isDirty(bill));
	}
}
