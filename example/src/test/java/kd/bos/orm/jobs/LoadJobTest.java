/*
 * Tests loading of bills and customers from the job tables: full objects by id, by ids and by
 * filter, the reference managers that fill a reference from its id, and paging of entry rows.
 * Before each test the tables are recreated and one customer, C1, is saved, and its id serves as a
 * bill's customer_id. All saving and loading goes through one ORM per test. cachedCustomerNumber()
 * reads the customer through CachedLoadReferenceObjectManager, which lets the tests see when a
 * cached copy is kept and when it is dropped.
 */
package kd.bos.orm.jobs;

import static kd.bos.orm.jobs.JobTables.newBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.dataentity.EntryReader;
import kd.bos.orm.impl.DataManager;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.datamanager.LoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;

/** full objects loaded with snapshots, their references, and pages of entry rows. */
class LoadJobTest {
	/**
	 * JUnit creates a new instance for each test method by default, so each test gets its own ORM.
	 */
	private final ORM orm = ORM.create();
	/**
	 * Id of the customer saved before each test; the eviction test replaces it as it saves D1 and
	 * D2.
	 */
	private Object customerId;

	@BeforeEach
	void tables() {
		// Fresh tables mean the saved bills are the only rows, so the asserted numbers, orders and
		// counts hold.
		JobTables.create();
		customerId = saveCustomer("C1");
	}

	@Test
	void loadsFullObjectsByIdIdsAndFilter() {
		DynamicObject bill = newBill(orm, "B1", 1, 2, 3);
		bill.set("customer_id", customerId);
		Object id = orm.save(bill);
		// B2 and B3 have no entry rows; they exist for the filter query below.
		orm.save(List.of(newBill(orm, "B2"), newBill(orm, "B3")));

		DynamicObject loaded = orm.getById("jb_bill", id);
		// B1 was built with quantities 1, 2, 3, so three entry rows load, along with the "ext"
		// remark and the en_US name.
		assertEquals("B1|remark B1|bill B1|3", loaded.getString("billno") + "|" + loaded.getString("remark") + "|"
				+ loaded.getLocaleString("name").getItem("en_US") + "|" + loaded.getDynamicObjectCollection("entryentity").size());
		assertEquals("C1", loaded.getDynamicObject("customer").getString("number"));
		assertLoaded(loaded);
		// The third entry row is checked as well: like the root, it counts as read from the
		// database and is not dirty.
		DynamicObject row = loaded.getDynamicObjectCollection("entryentity").get(2);
		assertTrue(row.getDataEntityState().getFromDatabase());
		assertFalse(row.getDataEntityType().isDirty(row));
		// One key per stored row: one bill row, two locale rows (zh_CN and en_US) and three entry
		// rows.
		assertEquals("{t_jb_bill=1, t_jb_bill_l=2, t_jb_billentry=3}", snapshots(loaded));
		// An id with no row gives null.
		assertNull(orm.getById("jb_bill", -1L));

		// All three bills match B%; "billno desc" puts B3 first, and the limit of 2 drops B1.
		DynamicObjectCollection found = orm.getByFilter("jb_bill", new QFilter("billno", "like", "B%").toArray(), "billno desc", 2);
		assertEquals("[B3, B2]", billNos(found));
		assertLoaded(found.get(1));
	}

	@Test
	void getByIdsKeepsTheOrderOfTheIdsAsked() {
		List<Object> ids = orm.save(List.of(newBill(orm, "B1"), newBill(orm, "B2"), newBill(orm, "B3")));
		// The missing id -1 is skipped, and the result follows the order of the ids passed: third,
		// first, then second.
		assertEquals("[B3, B1, B2]", billNos(orm.getByIds("jb_bill", List.of(ids.get(2), -1L, ids.get(0), ids.get(1)))));
	}

	@Test
	void referenceManagersFillAReferenceFromItsId() {
		IDataEntityType billType = orm.getDataEntityType("jb_bill");
		DynamicObject bill = orm.newDynamicObject("jb_bill");
		bill.set("customer_id", customerId);
		// No customer object is set on the bill, so Load must read the customer from customer_id
		// alone.
		new LoadReferenceObjectManager(billType, false).Load(new Object[] { bill });
		assertEquals("customer C1", bill.getDynamicObject("customer").getLocaleString("name").getItem("en_US"));

		DynamicObject other = orm.newDynamicObject("jb_bill");
		other.set("customer_id", customerId);
		new CachedLoadReferenceObjectManager(billType, false).Load(new Object[] { other });
		assertEquals("C1", other.getDynamicObject("customer").getString("number"));
	}

	@Test
	void savingOrDeletingAReferencedObjectEvictsTheCachedCopy() {
		assertEquals("C1", cachedCustomerNumber());
		// An update by plain SQL bypasses the ORM, so the cached copy still shows C1. Only the
		// saves and deletes below, through the ORM or DataManager, drop it.
		JobTables.exec("UPDATE t_jb_customer SET fnumber = 'by sql'");
		assertEquals("C1", cachedCustomerNumber());
		DynamicObject customer = orm.getById("jb_customer", customerId);
		customer.set("number", "C2");
		orm.save(customer);
		assertEquals("C2", cachedCustomerNumber());
		orm.delete("jb_customer", customerId);
		assertNull(cachedCustomerNumber());

		// DataManager on the customer type is checked the same way: delete by id, save of an array
		// and delete of a list each drop the cached copy.
		DataManager manager = new DataManager(orm.getDataEntityType("jb_customer"));
		customerId = saveCustomer("D1");
		assertEquals("D1", cachedCustomerNumber());
		manager.delete(customerId);
		assertNull(cachedCustomerNumber());
		customerId = saveCustomer("D2");
		assertEquals("D2", cachedCustomerNumber());
		DynamicObject customer2 = orm.getById("jb_customer", customerId);
		customer2.set("number", "D3");
		manager.save(new Object[] { customer2 }, true);
		assertEquals("D3", cachedCustomerNumber());
		manager.delete(List.of(customerId));
		assertNull(cachedCustomerNumber());
	}

	private Object saveCustomer(String number) {
		DynamicObject customer = orm.newDynamicObject("jb_customer");
		customer.set("number", number);
		customer.set("name", new LocaleString("en_US", "customer " + number));
		return orm.save(customer);
	}

	/**
	 * Fills a throwaway bill that points at customerId through the cached manager. It returns null
	 * when no customer is loaded, as after a delete.
	 */
	private String cachedCustomerNumber() {
		DynamicObject bill = orm.newDynamicObject("jb_bill");
		bill.set("customer_id", customerId);
		new CachedLoadReferenceObjectManager(orm.getDataEntityType("jb_bill"), false).Load(new Object[] { bill });
		DynamicObject customer = bill.getDynamicObject("customer");
		return customer == null ? null : customer.getString("number");
	}

	@Test
	void entryReaderFetchesAPageOfEntryRows() {
		Object id = orm.save(newBill(orm, "B1", 1, 2, 3, 4, 5));
		DynamicObjectCollection rows = orm.getById("jb_bill", id).getDynamicObjectCollection("entryentity");
		// Of five rows with seq and qty 1 to 5, the arguments 2, 2 leave only the rows with seq 3
		// and 4 in the collection.
		new EntryReader().fetchEntryRows(rows, 2, 2);
		List<Object> seqs = new ArrayList<>();
		rows.forEach(row -> seqs.add(row.get("seq") + ":" + row.getBigDecimal("qty").intValue()));
		assertEquals("[3:3, 4:4]", seqs.toString());
	}

	/**
	 * What a full load must leave: flagged as read from the database, with a primary key snapshot
	 * set, and not dirty.
	 */
	private static void assertLoaded(DynamicObject obj) {
		assertTrue(obj.getDataEntityState().getFromDatabase());
		assertNotNull(obj.getDataEntityState().getPkSnapshotSet());
		assertFalse(obj.getDataEntityType().isDirty(obj));
	}

	/** The root's snapshot: the number of stored rows per table, the entry rows included. */
	private static String snapshots(DynamicObject obj) {
		// The TreeMap sorts table names so the text is stable. Names are lowercased so that case
		// does not matter, and a table seen twice keeps its later count.
		Map<String, Integer> counts = new TreeMap<>();
		for (PkSnapshot s : obj.getDataEntityState().getPkSnapshotSet().Snapshots) {
			counts.put(s.TableName.toLowerCase(), s.Oids.length);
		}
		return counts.toString();
	}

	private static String billNos(List<DynamicObject> bills) {
		List<String> nos = new ArrayList<>();
		bills.forEach(b -> nos.add(b.getString("billno")));
		return nos.toString();
	}
}
