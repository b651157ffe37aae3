/*
 * Checks the entity cache that stands in front of the database for jb_customer. It covers putting
 * and getting loaded objects, eviction when an object is saved, caching of filter results and of
 * lookups by number, and reference loading through CachedLoadReferenceObjectManager. It also
 * checks that DataCacheReader loads through the same cache. Before each test the tables are
 * rebuilt, every cached jb_customer entry is removed and customer C1 is saved. The cache manager
 * is kept in a field so that every test inspects the cache the ORM uses.
 */
package kd.bos.orm.jobs;

import static kd.bos.orm.jobs.JobTables.newBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;

/** loaded objects cached in front of the database, evicted by a save; and DataCacheReader. */
class EntityCacheTest {
	private final ORM orm = ORM.create();
	private DynamicObjectType customerType;
	/**
	 * Cache manager for the jb_customer type, made fresh before each test.
	 */
	private DataEntityCacheManager cache;
	/**
	 * Key of customer C1, saved anew before each test.
	 */
	private Object customerId;

	@BeforeEach
	void tables() {
		JobTables.create();
		customerType = DataCacheReader.get().getDataEntityType("jb_customer");
		cache = new DataEntityCacheManager(customerType);
		// Drops every cached entry of this type, so objects from earlier tests cannot be served
		// here.
		cache.removeByDt();
		customerId = orm.save(newCustomer("C1"));
	}

	@Test
	void cachesLoadedObjectsAndReferencesAndASaveEvictsTheChangedOne() {
		cache.put(new Object[] { orm.getById("jb_customer", customerId) });
		DynamicObject cached = (DynamicObject) cache.get(new Object[] { customerId }).get(customerId);
		cached.set("number", "C1b");
		// Saving the changed object evicts it, so the cache then returns an empty map for its key.
		orm.save(cached);
		assertTrue(cache.get(new Object[] { customerId }).isEmpty());
		assertEquals("C1b", orm.getById("jb_customer", customerId).getString("number"));

		// Loading the reference puts the customer into the cache. The cache then hands back the
		// very object the bill holds.
		DynamicObject first = loadBillWithCustomer();
		assertSame(cache.get(new Object[] { customerId }).get(customerId), first);
		assertEquals("C1b", first.getString("number"));
		// A second bill gets the same instance, which shows the customer came from the cache and
		// not from a new read.
		assertSame(first, loadBillWithCustomer());

		QFilter[] byNumber = new QFilter("number", "=", "C1b").toArray();
		cache.putCachePks(byNumber, new Object[] { customerId });
		cache.putByNumbers("number", new Object[] { first });
		// A number that is not cached ("C2") is just absent from the result map.
		assertSame(first, cache.getByNumbers("C1b", "C2").get("C1b"));
		orm.save(newCustomer("C2")); // a new row: cached filter results no longer hold
		// Saving a new customer clears the cached key list for the filter.
		assertNull(cache.getCachePks(byNumber));
	}

	@Test
	void aReferenceOfACopiedCacheTypeComesFromTheCacheAsACopyWithItsLanguages() {
		// The type the ORM's bill refers to (the ORM keeps its own copies of registered types).
		DynamicObjectType refType = (DynamicObjectType) ((IComplexProperty) orm.newDynamicObject("jb_bill")
				.getDataEntityType().getProperties().get("customer")).getComplexType();
		// Multi makes the cache hand out copies. The finally block puts Share back, so the other
		// tests still see shared instances.
		refType.setCacheType(DataEntityCacheType.Multi);
		try {
			loadBillWithCustomer();
			DynamicObject copy = loadBillWithCustomer();
			// The bill's customer is a copy, not the object the cache holds, yet its localized
			// name is kept.
			assertNotSame(cache.get(new Object[] { customerId }).get(customerId), copy);
			assertEquals("customer C1", copy.getLocaleString("name").getItem("en_US"));
		} finally {
			refType.setCacheType(DataEntityCacheType.Share);
		}
	}

	@Test
	void dataCacheReaderGivesTypesAndObjectsThroughTheCache() {
		Object otherId = orm.save(newCustomer("C2"));
		DataCacheReader reader = DataCacheReader.get();
		DynamicObjectType sub = reader.getSubDataEntityType("jb_customer", List.of("number"));
		// A sub-type made for "number" also carries the key "id".
		assertEquals("[id, number]", sub.getProperties().toString());
		// There is no row for -1, so only the two real customers come back.
		Map<Object, DynamicObject> read = reader.loadFromCache(new Object[] { customerId, otherId, -1L }, sub, false);
		assertEquals("C2", read.get(otherId).getString("number"));
		assertEquals(2, read.size());
		DataEntityCacheManager subCache = new DataEntityCacheManager(sub);
		// Reading through the reader filled the sub-type's cache with the same instances, and
		// recorded -1 as not existing.
		assertSame(read.get(customerId), subCache.get(new Object[] { customerId }).get(customerId));
		assertTrue(subCache.isNotExistPK(-1L));

		// Behind the cache's back; otherId is dropped from both caches, and so is the local cache of the table.
		JobTables.exec("UPDATE t_jb_customer SET fnumber = 'X'");
		subCache.removeByPrimaryKey(otherId);
		read = reader.loadFromCache(new Object[] { customerId, otherId }, sub, false);
		// Only otherId was evicted, so it is reloaded as "X". customerId still comes from the
		// cache as "C1".
		assertEquals("C1|X", read.get(customerId).getString("number") + "|" + read.get(otherId).getString("number"));
	}

	/** A bill of the customer, loaded with it through the cache; returns the customer it holds. */
	private DynamicObject loadBillWithCustomer() {
		// Saves a new bill B1 that points at customerId, reloads it, and then resolves its
		// references through the cache.
		DynamicObject bill = newBill(orm, "B1");
		bill.set("customer_id", customerId);
		DynamicObject loaded = orm.getById("jb_bill", orm.save(bill));
		new CachedLoadReferenceObjectManager(loaded.getDataEntityType(), false).Load(new Object[] { loaded });
		return loaded.getDynamicObject("customer");
	}

	private DynamicObject newCustomer(String number) {
		DynamicObject customer = orm.newDynamicObject("jb_customer");
		customer.set("number", number);
		customer.set("name", new LocaleString("en_US", "customer " + number));
		return customer;
	}
}
