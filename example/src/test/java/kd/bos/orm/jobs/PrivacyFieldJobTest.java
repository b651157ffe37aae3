package kd.bos.orm.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** O14: with the privacy data centre on, a filter on a privacy column matches through it and the results carry its values. */
class PrivacyFieldJobTest {
	private static final DBRoute ROUTE = new DBRoute("test");
	private static final String[] NAMES = { "Alice", "Bob", "Carol" };

	@AfterEach
	void turnOff() {
		System.clearProperty("db.privacy.enable");
		System.clearProperty("orm.opt.privacy.batchSize");
	}

	@Test
	void filtersThroughThePrivacyCentreAndFillsResultsInBatches() {
		DB.execute(ROUTE, "DROP TABLE IF EXISTS t_job_pr", null);
		DB.execute(ROUTE, "CREATE TABLE t_job_pr (fid BIGINT PRIMARY KEY, fname VARCHAR(50))", null);
		DynamicObjectType dt = new DynamicObjectType("job_pr");
		dt.setAlias("t_job_pr");
		dt.setDBRouteKey(ROUTE.getRouteKey());
		dt.registerSimpleProperty(Jobs.simple("id", long.class, "fid", Types.BIGINT, true));
		dt.registerSimpleProperty(Jobs.simple("name", String.class, "fname", Types.VARCHAR, false));
		ORMEntityInvokerImpl.register(dt);
		ORM orm = ORM.create();
		for (int i = 0; i < NAMES.length; i++) {
			DynamicObject obj = orm.newDynamicObject("job_pr");
			obj.set("id", i + 1L);
			obj.set("name", "***"); // the table keeps a mask, the centre the value
			orm.save(obj);
		}
		System.setProperty("db.privacy.enable", "true");
		System.setProperty("orm.opt.privacy.batchSize", "2");
		DBRoute centre = DBRoute.base;
		PrivacyDataCenterManager.getQueryService();
		DB.execute(centre, "DELETE FROM t_privacy_field WHERE ftablename = 't_job_pr'", null);
		DB.execute(centre, "DELETE FROM t_privacy_data WHERE ftablename = 't_job_pr'", null);
		DB.execute(centre, "INSERT INTO t_privacy_field VALUES ('t_job_pr', 'fname')", null);
		for (int i = 0; i < NAMES.length; i++) {
			DB.execute(centre, "INSERT INTO t_privacy_data VALUES ('t_job_pr', 'fname', ?, '', ?, ?)",
					new Object[] { String.valueOf(i + 1), NAMES[i], PrivacyDataCenterManager.getQueryService().toHash(NAMES[i]) });
		}

		List<String> found = new ArrayList<>();
		orm.query("job_pr", "id, name", new QFilter("name", "=", "Bob").toArray()).forEach(o -> found.add(o.get("id") + ":" + o.get("name")));
		assertEquals("[2:Bob]", found.toString());
		List<String> all = new ArrayList<>();
		orm.query("job_pr", "id, name", null, "id").forEach(o -> all.add(o.getString("name")));
		assertEquals("[Alice, Bob, Carol]", all.toString());
	}
}
