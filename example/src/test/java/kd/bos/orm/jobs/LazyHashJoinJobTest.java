package kd.bos.orm.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.cache.CacheQueryObjects;
import kd.bos.orm.query.cache.QueryHashJoinDataSetContext;

/** O16: with the lazy hash join (and its cache) on, a query whose reference is joined in memory gives the rows it gives with it off. */
class LazyHashJoinJobTest {
	private static final DBRoute ROUTE = new DBRoute("test");

	@AfterEach
	void turnOff() {
		QueryHashJoinDataSetContext.setLazyQueryEnable(false);
		QueryHashJoinDataSetContext.setCacheEnable(false);
	}

	@Test
	void joinsLazilyToTheSameRows() {
		register();
		ORM orm = ORM.create();
		for (long id = 1; id <= 4; id++) {
			DynamicObject c = orm.newDynamicObject("job_lz_cust");
			c.set("id", id);
			c.set("number", "C" + id);
			c.set("name", new LocaleString("zh_CN", "客户" + id));
			orm.save(c);
		}
		long[] customers = { 1, 2, 3, 1, 98, 4, 99, 2 }; // 98 and 99 name no customer
		for (int i = 0; i < customers.length; i++) {
			DynamicObject b = orm.newDynamicObject("job_lz_bill");
			b.set("id", i + 1L);
			b.set("billno", "B" + (i + 1));
			b.set("customer_id", customers[i]);
			orm.save(b);
		}
		String off = rows(newORM(2));
		assertEquals("[1|B1|C1|客户1, 2|B2|C2|客户2, 3|B3|C3|客户3, 4|B4|C1|客户1, 5|B5|null|null, 6|B6|C4|客户4, 7|B7|null|null, 8|B8|C2|客户2]", off);
		QueryHashJoinDataSetContext.setLazyQueryEnable(true);
		assertEquals(off, rows(newORM(2))); // 2 customers peeked, so the rest are joined lazily
		assertEquals(off, rows(newORM(10))); // all fit the peek: a plain join
		QueryHashJoinDataSetContext.setCacheEnable(true);
		for (int threshold : new int[] { 2, 10 }) {
			ORM cached = newORM(threshold);
			assertEquals(off, rows(cached));
			assertEquals(off, rows(cached)); // the customers' data set kept by the hint is joined again
		}
	}

	private static ORM newORM(int peekingSize) {
		ORM orm = ORM.create();
		orm.optimization().setJoinInSameDatabase(false); // the customer is queried apart and joined in memory
		orm.optimization().setRoleOnCostThreshold(peekingSize);
		orm.hint().setCacheQueryObjects(new CacheQueryObjects("*"));
		return orm;
	}

	private static String rows(ORM orm) {
		List<String> rows = new ArrayList<>();
		orm.queryDataSet("job", "job_lz_bill", "id, billno, customer.number, customer.name", new QFilter("id", ">", 0).toArray(), "id")
				.forEach(r -> rows.add(r.get(0) + "|" + r.get(1) + "|" + r.get(2) + "|" + r.get(3)));
		return rows.toString();
	}

	private static void register() {
		for (String sql : new String[] { "DROP TABLE IF EXISTS t_job_lz_cust, t_job_lz_cust_l, t_job_lz_bill",
				"CREATE TABLE t_job_lz_cust (fid BIGINT PRIMARY KEY, fnumber VARCHAR(20))",
				"CREATE TABLE t_job_lz_cust_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(50))",
				"CREATE TABLE t_job_lz_bill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(20), fcustomerid BIGINT)" }) {
			DB.execute(ROUTE, sql, null);
		}
		BasedataEntityType customer = new BasedataEntityType("job_lz_cust");
		customer.setAlias("t_job_lz_cust");
		customer.setDBRouteKey(ROUTE.getRouteKey());
		customer.registerSimpleProperty(Jobs.simple("id", long.class, "fid", Types.BIGINT, true));
		customer.registerSimpleProperty(Jobs.simple("number", String.class, "fnumber", Types.VARCHAR, false));
		DynamicObjectType locale = customer.getOrCreateLocaleType();
		locale.setDBRouteKey(ROUTE.getRouteKey());
		locale.registerSimpleProperty(Jobs.simple("name", String.class, "fname", Types.VARCHAR, false));
		MuliLangTextProp name = new MuliLangTextProp("name");
		name.setAlias("fname");
		name.setDbIgnore(true);
		customer.registerSimpleProperty(name);
		ORMEntityInvokerImpl.register(customer);

		DynamicObjectType bill = new DynamicObjectType("job_lz_bill");
		bill.setAlias("t_job_lz_bill");
		bill.setDBRouteKey(ROUTE.getRouteKey());
		bill.registerSimpleProperty(Jobs.simple("id", long.class, "fid", Types.BIGINT, true));
		bill.registerSimpleProperty(Jobs.simple("billno", String.class, "fbillno", Types.VARCHAR, false));
		bill.registerSimpleProperty(Jobs.simple("customer_id", long.class, "fcustomerid", Types.BIGINT, false));
		DynamicComplexProperty ref = new DynamicComplexProperty("customer", "customer_id", customer, false);
		ref.setAlias("fcustomerid");
		bill.registerComplexProperty(ref);
		ORMEntityInvokerImpl.register(bill);
	}
}
