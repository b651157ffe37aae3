/*
 * Checks that a property marked encrypted is written to the column named alias plus "_enp" as
 * Encrypters.encode of its value, and is read back as plain text. Filters written with plain
 * values must still match it. One test uses a string and one uses a Date. Each test creates a
 * table that has only the _enp column, so any read or write of the plain column name would fail.
 */
package kd.bos.orm.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Types;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** a field marked encrypted is stored encoded, read back plain and matched by a filter on its plain value. */
class EncryptedFieldJobTest {
	/**
	 * Route key "test" picks the database that the types and the DB.execute calls use.
	 */
	private static final DBRoute ROUTE = new DBRoute("test");

	/** Saves, loads and queries all use the column "<alias>_enp", which holds the encoded text. */
	@Test
	void storesEncodedReadsPlainAndFiltersOnThePlainValue() {
		DB.execute(ROUTE, "DROP TABLE IF EXISTS t_job_enc", null);
		// There is no fphone column, only fphone_enp, so saves and loads must map the phone
		// property to the _enp column.
		DB.execute(ROUTE, "CREATE TABLE t_job_enc (fid BIGINT PRIMARY KEY, fphone_enp VARCHAR(200))", null);
		DynamicObjectType dt = Jobs.type(new DynamicObjectType("job_enc"), "t_job_enc", ROUTE.getRouteKey());
		DynamicSimpleProperty phone = Jobs.simple("phone", String.class, "fphone", Types.VARCHAR, false);
		// The encrypt flag is set before the property is registered and before the type goes to
		// ORMEntityInvokerImpl.
		phone.setEncrypt(true);
		dt.registerSimpleProperty(phone);
		ORMEntityInvokerImpl.register(dt);

		ORM orm = ORM.create();
		for (long id = 1; id <= 2; id++) {
			DynamicObject obj = orm.newDynamicObject("job_enc");
			obj.set("id", id);
			// Gives phones 13800000001 for id 1 and 13800000002 for id 2.
			obj.set("phone", "1380000000" + id);
			orm.save(obj);
		}
		// The stored text must equal Encrypters.encode applied to the plain phone.
		assertEquals("[" + Encrypters.encode("13800000001") + "]", JobTables.rows("SELECT fphone_enp FROM t_job_enc WHERE fid = 1"));
		assertEquals("13800000002", orm.getById("job_enc", 2L).getString("phone"));
		// A filter on the plain number still finds exactly row 2, and the row comes back decoded.
		DynamicObjectCollection found = orm.query("job_enc", "id, phone", new QFilter("phone", "=", "13800000002").toArray());
		assertEquals(1, found.size());
		assertEquals("13800000002", found.get(0).getString("phone"));
		// Only "13800000001" of the two IN values is stored, so one row matches.
		assertEquals(1, orm.query("job_enc", "id", new QFilter("phone", "in", new Object[] { "13800000001", "x" }).toArray()).size());
	}

	/** An encrypted date is stored as encoded text, loads back as the same date and matches a filter on it. */
	@Test
	void encryptedDateLoadsBackAndMatches() {
		DB.execute(ROUTE, "DROP TABLE IF EXISTS t_job_encd", null);
		DB.execute(ROUTE, "CREATE TABLE t_job_encd (fid BIGINT PRIMARY KEY, fday_enp VARCHAR(200))", null);
		// This type is built step by step: table alias, route, then an id key mapped to fid.
		DynamicObjectType dt = new DynamicObjectType("job_encd");
		dt.setAlias("t_job_encd");
		dt.setDBRouteKey(ROUTE.getRouteKey());
		dt.registerSimpleProperty(Jobs.simple("id", long.class, "fid", Types.BIGINT, true));
		DynamicSimpleProperty day = Jobs.simple("day", Date.class, "fday", Types.TIMESTAMP, false);
		day.setEncrypt(true);
		dt.registerSimpleProperty(day);
		ORMEntityInvokerImpl.register(dt);

		ORM orm = ORM.create();
		DynamicObject obj = orm.newDynamicObject("job_encd");
		obj.set("id", 1L);
		// The value 1700000000123 ms is what gets encoded, as the decimal string "1700000000123".
		Date date = new Date(1700000000123L);
		obj.set("day", date);
		orm.save(obj);
		assertEquals("[" + Encrypters.encode("1700000000123") + "]", JobTables.rows("SELECT fday_enp FROM t_job_encd"));
		// Comparing getTime checks that the milliseconds survive the round trip.
		assertEquals(date.getTime(), orm.getById("job_encd", 1L).getDate("day").getTime());
		// The filter takes a Date and still matches the encoded column.
		assertEquals(1, orm.query("job_encd", "id, day", new QFilter("day", "=", date).toArray()).size());
	}
}
