/*
 * Checks that an ORM save queues the rows it inserts for data sync only while sync is switched on
 * and the table and entity are listed in system properties. Each test sets up its tables and the
 * properties, saves, and then reads t_datasync_queue through JobTables.rows as pipe-joined rows.
 * The AfterEach hook clears all three properties, so the next test starts with sync off.
 */
package kd.bos.orm.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.orm.ORM;

/** Data sync: with the switch on, a save hands the rows it inserts to the data-sync agent, which records them. */
class DataSyncJobTest {
	/**
	 * Route key "test" picks the database that the job_ds type is registered against.
	 */
	private static final DBRoute ROUTE = new DBRoute("test");

	@AfterEach
	void turnOff() {
		System.clearProperty("dts.account.enable");
		System.clearProperty("dts.sync.tables");
		System.clearProperty("dts.sync.entities");
	}

	@Test
	void savesHandTheirInsertedRowsToTheAgent() {
		// Dropping t_datasync_queue here means every queue row read at the end comes from this
		// test's saves.
		JobTables.exec("DROP TABLE IF EXISTS t_job_ds, t_datasync_queue", "CREATE TABLE t_job_ds (fid BIGINT PRIMARY KEY, fname VARCHAR(50))");
		DynamicObjectType dt = Jobs.type(new DynamicObjectType("job_ds"), "t_job_ds", ROUTE.getRouteKey());
		dt.registerSimpleProperty(Jobs.simple("name", String.class, "fname", Types.VARCHAR, false));
		ORMEntityInvokerImpl.register(dt);
		ORM orm = ORM.create();
		// Ids 1 and 2 are saved before the switch is set, so the single expected queue row must
		// not count them.
		orm.save(newRows(orm, 1, 2)); // the switch is off: nothing is handed over
		System.setProperty("dts.account.enable", "true");
		System.setProperty("dts.sync.tables", "t_job_ds");
		System.setProperty("dts.sync.entities", "job_ds");
		// Ids 3 to 5 inclusive are three rows, which gives the count 3 in the one queue row
		// expected below.
		orm.save(newRows(orm, 3, 5));
		assertEquals("[INSERT|t_job_ds|job_ds|id|3]", JobTables.rows("SELECT fop, ftable, fentity, fpk, fcount FROM t_datasync_queue"));
	}

	/** A multilingual entity's locale rows are sent under that entity when it and its locale table are listed. */
	@Test
	void localeRowsGoUnderTheirEntity() {
		JobTables.create();
		JobTables.exec("DROP TABLE IF EXISTS t_datasync_queue");
		System.setProperty("dts.account.enable", "true");
		System.setProperty("dts.sync.tables", "t_jb_bill,t_jb_bill_l");
		System.setProperty("dts.sync.entities", "jb_bill");
		ORM orm = ORM.create();
		// The expected queue has one row per listed table, both under jb_bill: 2 main rows and 4
		// locale rows. The locale table appears as t_jb_bill_L.
		orm.save(List.of(JobTables.newBill(orm, "B1"), JobTables.newBill(orm, "B2")));
		assertEquals("[INSERT|t_jb_bill|jb_bill|id|2, INSERT|t_jb_bill_L|jb_bill|id|4]",
				JobTables.rows("SELECT fop, ftable, fentity, fpk, fcount FROM t_datasync_queue ORDER BY ftable"));
	}

	/**
	 * Builds one job_ds object for each id from `from` to `to` inclusive, named "n" plus the id.
	 * If from > to it returns an empty list.
	 */
	private static List<DynamicObject> newRows(ORM orm, long from, long to) {
		List<DynamicObject> rows = new ArrayList<>();
		for (long id = from; id <= to; id++) {
			DynamicObject obj = orm.newDynamicObject("job_ds");
			obj.set("id", id);
			obj.set("name", "n" + id);
			rows.add(obj);
		}
		return rows;
	}
}
