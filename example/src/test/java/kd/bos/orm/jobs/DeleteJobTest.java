/*
 * Checks deletes by object, by object array and list, by id, by id array and by filter. It also
 * checks that deleting a bill takes its extension, locale and entry rows with it. Each test starts
 * from the tables JobTables.create builds and reads four row counts through the COUNTS query.
 */
package kd.bos.orm.jobs;

import static kd.bos.orm.jobs.JobTables.newBill;
import static kd.bos.orm.jobs.JobTables.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.QFilter;

/** delete by objects, ids and filters, cascading to entry, locale and table-group rows. */
class DeleteJobTest {
	/**
	 * Gives one row shaped "[bill|ext|locale|entry]" so that a single assertion checks all four
	 * tables at once.
	 */
	private static final String COUNTS = "SELECT (SELECT COUNT(1) FROM t_jb_bill), (SELECT COUNT(1) FROM t_jb_bill_ext),"
			+ " (SELECT COUNT(1) FROM t_jb_bill_l), (SELECT COUNT(1) FROM t_jb_billentry)";
	private final ORM orm = ORM.create();

	@BeforeEach
	void tables() {
		// Runs before every test, so the counts in each test start from what JobTables.create
		// leaves.
		JobTables.create();
	}

	@Test
	void deletesByObjectsIdsAndFiltersWithTheirEntryAndLocaleRows() {
		DynamicObject[] bills = new DynamicObject[7];
		for (int i = 0; i < bills.length; i++) {
			// Every bill gets entries 1 and 2, so seven bills give 7 bill, 7 ext, 14 locale and 14
			// entry rows.
			bills[i] = newBill(orm, "B" + i, 1, 2);
		}
		List<Object> ids = orm.save(bills);
		assertEquals("[7|7|14|14]", rows(COUNTS));

		assertTrue(orm.delete(bills[0]));
		assertEquals(2, orm.delete(new DynamicObject[] { bills[1], bills[2] }));
		assertEquals(1, orm.delete(List.of(bills[3])));
		assertTrue(orm.delete("jb_bill", ids.get(4)));
		// Id 4 is already gone, so the second delete finds nothing and returns false. Five bills
		// (0 to 4) are gone and two remain.
		assertFalse(orm.delete("jb_bill", ids.get(4)));
		assertEquals("[2|2|4|4]", rows(COUNTS));

		// Only ids.get(5) exists, so deleting it together with -1 reports 1.
		assertEquals(1, orm.delete("jb_bill", new Object[] { ids.get(5), -1L }));
		// Only B6 remains, with its one ext row and its two entries.
		assertEquals("[" + ids.get(6) + "|B6|1|2]", rows("SELECT b.fid, b.fbillno, (SELECT COUNT(1) FROM t_jb_bill_ext),"
				+ " (SELECT COUNT(1) FROM t_jb_billentry WHERE fid = b.fid) FROM t_jb_bill b"));
	}

	@Test
	void deleteByFilterReturnsTheNumberFoundAndAnEntryPathDeletesEntryRows() {
		// A1 has entry 1, A2 has entries 1 and 2, and C1 has entries 3 and 4.
		List<Object> ids = orm.save(List.of(newBill(orm, "A1", 1), newBill(orm, "A2", 1, 2), newBill(orm, "C1", 3, 4)));
		// "A%" matches A1 and A2, so 2. A filter that matches nothing reports 0, which leaves C1
		// with its 2 entries.
		assertEquals(2, orm.delete("jb_bill", new QFilter("billno", "like", "A%").toArray()));
		assertEquals(0, orm.delete("jb_bill", new QFilter("billno", "=", "none").toArray()));
		assertEquals("[1|1|2|2]", rows(COUNTS));
		DynamicObject c1 = orm.getById("jb_bill", ids.get(2));
		// The path "jb_bill.entryentity" deletes just the entry with that key, so only C1's qty-4
		// entry stays.
		assertEquals(1, orm.delete("jb_bill.entryentity", new Object[] { c1.getDynamicObjectCollection("entryentity").get(0).getPkValue() }));
		assertEquals("[4.0000]", rows("SELECT fqty FROM t_jb_billentry"));
		// A filter through an entry field removes the whole bill, and with it all its rows.
		assertEquals(1, orm.delete("jb_bill", new QFilter("entryentity.qty", "=", 4).toArray()));
		assertEquals("[0|0|0|0]", rows(COUNTS));
	}

	@Test
	void anUnknownEntityIsAnError() {
		// An unknown entity name throws on delete, on load and on creating an object.
		assertThrows(EntityNotExistsException.class, () -> orm.delete("jb_none", 1L));
		assertThrows(EntityNotExistsException.class, () -> orm.getById("jb_none", 1L));
		assertThrows(EntityNotExistsException.class, () -> orm.newDynamicObject("jb_none"));
	}
}
