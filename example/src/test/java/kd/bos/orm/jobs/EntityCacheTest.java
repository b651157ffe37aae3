package kd.bos.orm.jobs;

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
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.example.SalesOrderExample;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;

/** Job O10 (entity caches) and DataCacheReader, on PostgreSQL. */
class EntityCacheTest {
	private static final DBRoute ROUTE = new DBRoute("test");
	private BasedataEntityType customer;
	private DynamicObjectType order;
	private final ORM orm = ORM.create();

	@BeforeEach
	void createTypesAndTables() {
		for (String sql : new String[] { "DROP TABLE IF EXISTS t_c10_customer, t_c10_order",
				"CREATE TABLE t_c10_customer (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(50))",
				"CREATE TABLE t_c10_order (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcustomerid BIGINT)" }) {
			DB.execute(ROUTE, sql, null);
		}
		customer = new BasedataEntityType("c10_customer");
		customer.setAlias("t_c10_customer");
		customer.setDBRouteKey(ROUTE.getRouteKey());
		customer.registerSimpleProperty(simple("id", long.class, "fid", true));
		customer.registerSimpleProperty(simple("number", String.class, "fnumber", false));
		customer.registerSimpleProperty(simple("name", String.class, "fname", false));
		ORMEntityInvokerImpl.register(customer);
		order = new DynamicObjectType("c10_order");
		order.setAlias("t_c10_order");
		order.setDBRouteKey(ROUTE.getRouteKey());
		order.registerSimpleProperty(simple("id", long.class, "fid", true));
		order.registerSimpleProperty(simple("billno", String.class, "fbillno", false));
		order.registerSimpleProperty(simple("customer_id", long.class, "fcustomerid", false));
		DynamicComplexProperty ref = new DynamicComplexProperty("customer", "customer_id", customer, false);
		ref.setAlias("fcustomerid");
		order.registerComplexProperty(ref);
		ORMEntityInvokerImpl.register(order);
		new DataEntityCacheManager(customer).removeByDt();
	}

	@Test
	void cachesLoadedObjectsAndReferencesAndASaveEvictsTheChangedOne() {
		orm.save(newCustomer(1L, "old"));
		DataEntityCacheManager cache = new DataEntityCacheManager(customer);
		cache.put(new Object[] { orm.getById("c10_customer", 1L) });
		DynamicObject cached = (DynamicObject) cache.get(new Object[] { 1L }).get(1L);
		cached.set("name", "new");
		orm.save(cached);
		assertTrue(cache.get(new Object[] { 1L }).isEmpty());
		assertEquals("new", orm.getById("c10_customer", 1L).getString("name"));

		DynamicObject o = new DynamicObject(order);
		o.set("id", 7L);
		o.set("billno", "O7");
		o.set("customer_id", 1L);
		orm.save(o);
		new CachedLoadReferenceObjectManager(order, false).Load(new Object[] { orm.getById("c10_order", 7L) });
		DynamicObject first = (DynamicObject) cache.get(new Object[] { 1L }).get(1L);
		assertEquals("new", first.getString("name"));
		DynamicObject again = orm.getById("c10_order", 7L);
		new CachedLoadReferenceObjectManager(order, false).Load(new Object[] { again });
		assertSame(first, again.getDynamicObject("customer"));

		QFilter[] byNumber = new QFilter("number", "=", "C1").toArray();
		cache.putCachePks(byNumber, new Object[] { 1L });
		cache.putByNumbers("number", new Object[] { first });
		assertSame(first, cache.getByNumbers("C1", "C2").get("C1"));
		orm.save(newCustomer(2L, "other")); // a new row: cached filter results no longer hold
		assertNull(cache.getCachePks(byNumber));
	}

	@Test
	void aReferenceOfACopiedCacheTypeComesFromTheCacheAsACopyWithItsLanguages() throws Exception {
		SalesOrderExample.register();
		SalesOrderExample.createTables();
		DynamicObjectType customerType = DataCacheReader.get().getDataEntityType("demo_customer");
		customerType.setCacheType(DataEntityCacheType.Multi);
		DynamicObject c = orm.newDynamicObject("demo_customer");
		Object customerId = orm.setPrimaryKey(c);
		c.set("name", new LocaleString("en_US", "copied"));
		orm.save(c);
		Object orderId = orm.save(List.of(SalesOrderExample.newOrder(orm, "M-1", customerId))).get(0);
		DynamicObjectType bill = DataCacheReader.get().getDataEntityType("demo_bill");
		DynamicObject o = null;
		for (int i = 0; i < 2; i++) {
			o = orm.getById("demo_bill", orderId);
			new CachedLoadReferenceObjectManager(bill, false).Load(new Object[] { o });
		}
		Object cached = new DataEntityCacheManager(customerType).get(new Object[] { customerId }).get(customerId);
		assertNotSame(cached, o.getDynamicObject("customer"));
		assertEquals("copied", o.getDynamicObject("customer").getLocaleString("name").getItem("en_US"));
	}

	@Test
	void dataCacheReaderGivesTypesAndObjectsThroughTheCache() {
		orm.save(List.of(newCustomer(1L, "a"), newCustomer(2L, "b")));
		DataCacheReader reader = DataCacheReader.get();
		assertSame(customer, reader.getDataEntityType("c10_customer"));
		DynamicObjectType sub = reader.getSubDataEntityType("c10_customer", List.of("number"));
		assertEquals("[id, number]", sub.getProperties().toString());
		Map<Object, DynamicObject> read = reader.loadFromCache(new Object[] { 1L, 2L, 3L }, sub, false);
		assertEquals("C2", read.get(2L).getString("number"));
		assertEquals(2, read.size());
		Map<Object, Object> cached = new DataEntityCacheManager(sub).get(new Object[] { 1L, 2L });
		assertSame(read.get(1L), cached.get(1L));
		assertTrue(new DataEntityCacheManager(sub).isNotExistPK(3L));

		// Behind the cache's back; 2 is dropped from both caches, and so is the local cache of the table.
		DB.execute(ROUTE, "UPDATE t_c10_customer SET fnumber = 'X'", null);
		new DataEntityCacheManager(sub).removeByPrimaryKey(2L);
		read = reader.loadFromCache(new Object[] { 1L, 2L }, sub, false);
		assertEquals("C1|X", read.get(1L).getString("number") + "|" + read.get(2L).getString("number"));
	}

	private DynamicObject newCustomer(long id, String name) {
		DynamicObject c = new DynamicObject(customer);
		c.set("id", id);
		c.set("number", "C" + id);
		c.set("name", name);
		return c;
	}

	private static DynamicSimpleProperty simple(String name, Class<?> type, String column, boolean pk) {
		DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, null);
		p.setAlias(column);
		p.setPrimaryKey(pk);
		return p;
	}
}
