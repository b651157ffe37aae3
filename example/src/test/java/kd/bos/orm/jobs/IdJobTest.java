/*
 * Checks ids from the ORM's generators, from SequenceReader, and from the PostgreSQL and MariaDB
 * sequence classes. Tables come from JobTables.create once before all tests. The PostgreSQL test
 * creates its sequence by first use and then repairs it against the table's max. The MariaDB test
 * drops the "sequence" table first so that its counters start fresh.
 */
package kd.bos.orm.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.sequence.MySqlSequence;
import kd.bos.orm.sequence.PostgreSQL;
import kd.bos.orm.sequence.SequenceReader;

/** ids from the ORM, the SequenceReader, and the dialect sequence classes on PostgreSQL and MariaDB. */
class IdJobTest {
	private final ORM orm = ORM.create();

	@BeforeAll
	static void tables() {
		// Static because JUnit runs a BeforeAll method once for the class.
		JobTables.create();
	}

	@Test
	void generatesIdsByNameAndTypeAndSetsThePrimaryKeysOfAnObjectWithEntries() {
		Set<Object> ids = new HashSet<>();
		ids.add(orm.genLongId("jb_bill"));
		ids.add(orm.genLongId(orm.getDataEntityType("jb_bill")));
		Arrays.stream(orm.genLongIds("jb_bill", 2)).forEach(ids::add);
		ids.add(orm.genStringId("jb_bill"));
		ids.addAll(Arrays.asList(orm.genStringIds(orm.getDataEntityType("jb_bill"), 2)));
		// 1 + 1 + 2 long ids and 1 + 2 string ids make 7. A size of 7 means no id repeats within
		// either kind.
		assertEquals(7, ids.size());

		DynamicObject bill = JobTables.newBill(orm, "B1", 1, 2);
		// Sets the bill's key and the keys of its entry and locale rows, and returns the bill's
		// key.
		Object id = orm.setPrimaryKey(bill);
		assertEquals(id, bill.getPkValue());
		assertNotEquals(0L, id);
		bill.getDynamicObjectCollection("entryentity").forEach(row -> assertNotEquals(0L, row.getPkValue()));
		bill.getDynamicObjectCollection("multilanguagetext").forEach(row -> assertNotNull(row.getPkValue()));
		assertEquals(id, orm.setPrimaryKey(bill)); // a key that is set stays
	}

	@Test
	void sequenceReaderFillsIntLongStringAndUuidKeys() {
		// Three Integer values for "t_jb_int", all distinct.
		assertEquals(3, new HashSet<>(Arrays.asList(new SequenceReader().getSequences(new Integer[0], "t_jb_int", 3))).size());
		// Each pair holds the declared key type and the boxed class the generated key must have.
		Class<?>[][] keyTypes = { { int.class, Integer.class }, { long.class, Long.class }, { String.class, String.class },
				{ UUID.class, UUID.class } };
		for (Class<?>[] keyType : keyTypes) {
			DynamicObjectType dt = new DynamicObjectType("jb_key");
			DynamicSimpleProperty pk = new DynamicSimpleProperty("id", keyType[0], null);
			pk.setPrimaryKey(true);
			dt.registerSimpleProperty(pk);
			dt.setAlias("t_jb_key");
			List<DynamicObject> objs = List.of(new DynamicObject(dt), new DynamicObject(dt));
			new SequenceReader().autoSetPrimaryKey(objs, dt);
			assertEquals(keyType[1], objs.get(0).getPkValue().getClass());
			assertNotEquals(objs.get(0).getPkValue(), objs.get(1).getPkValue());
		}
	}

	@Test
	void postgreSqlSequenceStartsAfterTheTableMaxAndHandsOutBlocks() {
		// The table's max is 100500, and no sequence exists yet.
		JobTables.exec("DROP TABLE IF EXISTS t_jb_seq", "DROP SEQUENCE IF EXISTS z_jb_seq", "DROP SEQUENCE IF EXISTS z_jb_none",
				"CREATE TABLE t_jb_seq (fid BIGINT PRIMARY KEY)", "INSERT INTO t_jb_seq VALUES (100500)");
		PostgreSQL seq = new PostgreSQL(JobTables.ROUTE);
		assertTrue(seq.hasTableExists("t_jb_seq"));
		assertEquals(100500, seq.getTableMaxSeq("t_jb_seq"));
		assertFalse(seq.hasSequence("Z_jb_seq"));
		// The first request creates the sequence starting after the table max, so it gives 100501
		// to 100503. The next request, even with an Integer array, gives 100504.
		assertEquals("[100501, 100502, 100503]", Arrays.toString(seq.getSequence(new Long[0], "t_jb_seq", 3)));
		assertTrue(seq.hasSequence("Z_jb_seq"));
		assertEquals(100504, seq.getSequence(new Integer[0], "t_jb_seq", 1)[0]);
		assertTrue(seq.repairMaxSeq());
		// A row written past the sequence: the repair moves the sequence to the table's max.
		JobTables.exec("INSERT INTO t_jb_seq VALUES (100900)");
		// The row 100900 lies past the sequence, so the repair moves it up and the next value is
		// 100901.
		seq.repairSequence(new Long[0], "t_jb_seq", "Z_jb_seq", "t_jb_seq", false);
		assertEquals(100901L, seq.getSequence(new Long[0], "t_jb_seq", 1)[0]);

		// A missing table reports 100000. Creating its sequence twice must not fail, and the first
		// value is 100001.
		assertEquals(100000, seq.getTableMaxSeq("t_jb_none"));
		seq.autoCreateSequence("Z_jb_none", "t_jb_none");
		seq.autoCreateSequence("Z_jb_none", "t_jb_none");
		assertEquals(100001L, seq.getSequence(new Long[0], "t_jb_none", 1)[0]);
	}

	@Test
	void mySqlSequenceKeepsCountersInATableOnMariaDb() {
		// The route key jb_maria takes its URL and user from these system properties.
		System.setProperty("db.url.jb_maria", "jdbc:mariadb://127.0.0.1:3306/test");
		System.setProperty("db.user.jb_maria", "root");
		DBRoute maria = new DBRoute("jb_maria");
		DB.execute(maria, "DROP TABLE IF EXISTS sequence", null);
		MySqlSequence seq = new MySqlSequence(maria);
		String key = "t_jb_maria";
		// After the drop, counters for the key start at 100001 and go on across calls, whatever
		// the array type.
		assertEquals("[100001, 100002]", Arrays.toString(seq.getSequence(new Long[0], key, 2)));
		assertEquals("[100003]", Arrays.toString(seq.getSequence(new Integer[0], key, 1)));
		assertFalse(seq.repairMaxSeq());
	}
}
