/*
 * Checks that, with privacy turned on through system properties, queries on a customer whose table
 * holds only a mask get the real names from the privacy centre on DBRoute.base. This holds both
 * when filtering by name and for references read ahead by a lazy join. Setup recreates the tables,
 * saves three masked customers and four bills, then rewrites the centre's field and data rows for
 * t_job_pr. Teardown clears the properties and turns the lazy join off so that later tests run
 * without them.
 */
package kd.bos.orm.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.cache.QueryHashJoinDataSetContext;

/** with the privacy data centre on, a filter on a privacy column matches through it and the results carry its values. */
class PrivacyFieldJobTest {
	private static final DBRoute ROUTE = new DBRoute("test");
	/**
	 * Customer i + 1 gets NAMES[i] in the centre; this order fixes the ids in the expected
	 * strings.
	 */
	private static final String[] NAMES = { "Alice", "Bob", "Carol" };

	/** Customers whose table keeps a mask of the name, the centre the name; a bill for each and one more for Alice. */
	@BeforeEach
	void createRows() {
		JobTables.exec("DROP TABLE IF EXISTS t_job_pr, t_job_prb", "CREATE TABLE t_job_pr (fid BIGINT PRIMARY KEY, fname VARCHAR(50))",
				"CREATE TABLE t_job_prb (fid BIGINT PRIMARY KEY, fcustomerid BIGINT)");
		BasedataEntityType customer = Jobs.type(new BasedataEntityType("job_pr"), "t_job_pr", ROUTE.getRouteKey());
		customer.registerSimpleProperty(Jobs.simple("name", String.class, "fname", Types.VARCHAR, false));
		ORMEntityInvokerImpl.register(customer);
		DynamicObjectType bill = Jobs.type(new DynamicObjectType("job_prb"), "t_job_prb", ROUTE.getRouteKey());
		Jobs.ref(bill, "customer", customer, "fcustomerid");
		ORMEntityInvokerImpl.register(bill);
		ORM orm = ORM.create();
		// The loop runs one step past the last name: at i = 3 it saves bill 4 with customer 3 % 3
		// + 1 = 1, a second bill for Alice, and no new customer.
		for (int i = 0; i <= NAMES.length; i++) {
			DynamicObject b = orm.newDynamicObject("job_prb");
			b.set("id", i + 1L);
			b.set("customer_id", i % NAMES.length + 1L);
			orm.save(b);
			if (i < NAMES.length) {
				DynamicObject obj = orm.newDynamicObject("job_pr");
				obj.set("id", i + 1L);
				// The table keeps only this mask, so any real name in a result must come from the
				// centre.
				obj.set("name", "***");
				orm.save(obj);
			}
		}
		// Set only after the rows are saved, so the saves above run with privacy off; a batch size
		// of 2 means the three customers cannot all be filled in one batch.
		System.setProperty("db.privacy.enable", "true");
		System.setProperty("orm.opt.privacy.batchSize", "2");
		DBRoute centre = DBRoute.base;
		PrivacyDataCenterManager.getQueryService();
		// Old rows for t_job_pr are removed first, so reruns never duplicate the field or data
		// rows.
		DB.execute(centre, "DELETE FROM t_privacy_field WHERE ftablename = 't_job_pr'", null);
		DB.execute(centre, "DELETE FROM t_privacy_data WHERE ftablename = 't_job_pr'", null);
		DB.execute(centre, "INSERT INTO t_privacy_field VALUES ('t_job_pr', 'fname')", null);
		for (int i = 0; i < NAMES.length; i++) {
			// Each data row keys a name by table, column and customer id as text, and stores it
			// together with its hash from the query service.
			DB.execute(centre, "INSERT INTO t_privacy_data VALUES ('t_job_pr', 'fname', ?, '', ?, ?)",
					new Object[] { String.valueOf(i + 1), NAMES[i], PrivacyDataCenterManager.getQueryService().toHash(NAMES[i]) });
		}
	}

	@AfterEach
	void turnOff() {
		System.clearProperty("db.privacy.enable");
		System.clearProperty("orm.opt.privacy.batchSize");
		QueryHashJoinDataSetContext.setLazyQueryEnable(false);
	}

	@Test
	void filtersThroughThePrivacyCentreAndFillsResultsInBatches() {
		ORM orm = ORM.create();
		List<String> found = new ArrayList<>();
		// Every stored name is ***, so finding id 2 with its real name shows that both the filter
		// and the value went through the centre.
		orm.query("job_pr", "id, name", new QFilter("name", "=", "Bob").toArray()).forEach(o -> found.add(o.get("id") + ":" + o.get("name")));
		assertEquals("[2:Bob]", found.toString());
		List<String> all = new ArrayList<>();
		orm.query("job_pr", "id, name", null, "id").forEach(o -> all.add(o.getString("name")));
		assertEquals("[Alice, Bob, Carol]", all.toString());
	}

	/** The customers, read ahead for a lazy join, are filled from the centre too (PrivacyPeekingDataSet). */
	@Test
	void fillsTheReferencesOfALazyJoin() {
		// Turned on for this test only; turnOff() turns it off again.
		QueryHashJoinDataSetContext.setLazyQueryEnable(true);
		ORM orm = ORM.create();
		orm.optimization().setJoinInSameDatabase(false);
		orm.optimization().setRoleOnCostThreshold(NAMES.length); // the read-ahead is full: the join would turn lazy
		// Bill 4 shows Alice because it points at customer 1.
		assertEquals("[1|Alice, 2|Bob, 3|Carol, 4|Alice]", Jobs.rows(orm.queryDataSet("job", "job_prb", "id, customer.name", null, "id")));
	}
}
