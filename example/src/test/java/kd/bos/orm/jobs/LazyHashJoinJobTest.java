package kd.bos.orm.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Types;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.cache.CacheQueryObjects;
import kd.bos.orm.query.cache.QueryHashJoinDataSetContext;

/** with the lazy hash join (and its cache) on, a query whose reference is joined in memory gives the rows it gives with it off. */
class LazyHashJoinJobTest {
	private static final DBRoute ROUTE = new DBRoute("test"), OTHER = TwoRoutes.other;

	static {
		// The lazy join's settings are read when its class loads: then 1 row at most is read ahead.
		System.setProperty("orm.opt.hashjoin.queryTop", "1");
	}

	/**
	 * These switches are global. Left on, they would change the joins of any test that runs later.
	 */
	@AfterEach
	void turnOff() {
		QueryHashJoinDataSetContext.setLazyQueryEnable(false);
		QueryHashJoinDataSetContext.setCacheEnable(false);
	}

	@Test
	void joinsLazilyToTheSameRows() {
		JobTables.create();
		ORM orm = ORM.create();
		for (long id = 1; id <= 4; id++) {
			DynamicObject c = orm.newDynamicObject("jb_customer");
			c.set("id", id);
			c.set("number", "C" + id);
			c.set("name", new LocaleString("zh_CN", "客户" + id));
			orm.save(c);
		}
		// Bills B5 and B7 therefore get null in both customer columns.
		long[] customers = { 1, 2, 3, 1, 98, 4, 99, 2 }; // 98 and 99 name no customer
		for (int i = 0; i < customers.length; i++) {
			DynamicObject b = JobTables.newBill(orm, "B" + (i + 1));
			b.set("customer_id", customers[i]);
			orm.save(b);
		}
		// This is the baseline, with the lazy join off. Here apart is true, so the customer is
		// queried on its own and joined in memory.
		String off = rows(newORM(2, true));
		assertEquals("[B1|C1|客户1, B2|C2|客户2, B3|C3|客户3, B4|C1|客户1, B5|null|null, B6|C4|客户4, B7|null|null, B8|C2|客户2]", off);
		QueryHashJoinDataSetContext.setLazyQueryEnable(true);
		assertEquals(off, rows(newORM(2, true))); // 2 customers peeked, so the rest are joined lazily
		assertEquals(off, rows(newORM(10, true))); // all fit the peek: a plain join
		QueryHashJoinDataSetContext.setCacheEnable(true);
		// Each threshold is queried twice on one ORM. The first run fills the cache and the second
		// joins from it. Threshold 2 makes the join lazy; 10 makes it plain.
		for (int threshold : new int[] { 2, 10 }) {
			ORM cached = newORM(threshold, true);
			assertEquals(off, rows(cached));
			assertEquals(off, rows(cached)); // the customers' data set kept by the hint is joined again
		}
	}

	/** Customers on another database (test2), filtered by their group (joined there): a missed key is looked up with the join's parameters. */
	@Test
	void looksUpMissedKeysWithTheJoinParameters() {
		TwoRoutes.setUp();
		for (String sql : new String[] { "DROP TABLE IF EXISTS t_job_lz2_grp, t_job_lz2_cust",
				"CREATE TABLE t_job_lz2_grp (fid BIGINT PRIMARY KEY, fnumber VARCHAR(20))",
				"CREATE TABLE t_job_lz2_cust (fid BIGINT PRIMARY KEY, fnumber VARCHAR(20), fgroupid BIGINT)",
				"INSERT INTO t_job_lz2_grp VALUES (1, 'G1'), (2, 'G2')",
				"INSERT INTO t_job_lz2_cust VALUES (1, 'C1', 1), (2, 'C2', 1), (3, 'C3', 2), (4, 'C4', 1)" }) {
			DB.execute(OTHER, sql, null);
		}
		DB.execute(ROUTE, "DROP TABLE IF EXISTS t_job_lz2_bill", null);
		DB.execute(ROUTE, "CREATE TABLE t_job_lz2_bill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(20), fcustomerid BIGINT)", null);
		// B4 names customer 98, which does not exist, and C3 is in G2. So the G1 filter keeps B1,
		// B2 and B5.
		DB.execute(ROUTE, "INSERT INTO t_job_lz2_bill VALUES (1, 'B1', 1), (2, 'B2', 2), (3, 'B3', 3), (4, 'B4', 98), (5, 'B5', 4)", null);
		BasedataEntityType group = basedata("job_lz2_grp");
		BasedataEntityType customer = basedata("job_lz2_cust");
		Jobs.ref(customer, "group", group, "fgroupid");
		DynamicObjectType bill = Jobs.type(new DynamicObjectType("job_lz2_bill"), "t_job_lz2_bill", ROUTE.getRouteKey());
		bill.registerSimpleProperty(Jobs.simple("billno", String.class, "fbillno", Types.VARCHAR, false));
		Jobs.ref(bill, "customer", customer, "fcustomerid");
		ORMEntityInvokerImpl.register(bill);

		QFilter[] ofG1 = new QFilter("customer.group.number", "=", "G1").toArray();
		// The customers are on another database, so they are joined in memory even with apart
		// false.
		String off = rows(newORM(1, false), "job_lz2_bill", "billno, customer.number", ofG1);
		assertEquals("[B1|C1, B2|C2, B5|C4]", off);
		QueryHashJoinDataSetContext.setLazyQueryEnable(true);
		assertEquals(off, rows(newORM(1, false), "job_lz2_bill", "billno, customer.number", ofG1));
	}

	/** A basedata type on the other database with a number. */
	private static BasedataEntityType basedata(String name) {
		BasedataEntityType dt = Jobs.type(new BasedataEntityType(name), "t_" + name, OTHER.getRouteKey());
		dt.registerSimpleProperty(Jobs.simple("number", String.class, "fnumber", Types.VARCHAR, false));
		ORMEntityInvokerImpl.register(dt);
		return dt;
	}

	/** apart: the customer is queried apart although in the same database, and joined in memory. */
	private static ORM newORM(int peekingSize, boolean apart) {
		ORM orm = ORM.create();
		// When apart is true, the join in the same database is turned off.
		orm.optimization().setJoinInSameDatabase(!apart);
		orm.optimization().setRoleOnCostThreshold(peekingSize);
		orm.hint().setCacheQueryObjects(new CacheQueryObjects("*"));
		return orm;
	}

	private static String rows(ORM orm) {
		// The filter id > 0 matches every bill. Rows are ordered by billno.
		return rows(orm, "jb_bill", "billno, customer.number, customer.name", new QFilter("id", ">", 0).toArray());
	}

	private static String rows(ORM orm, String entityName, String fields, QFilter[] filters) {
		return Jobs.rows(orm.queryDataSet("job", entityName, fields, filters, "billno"));
	}
}
