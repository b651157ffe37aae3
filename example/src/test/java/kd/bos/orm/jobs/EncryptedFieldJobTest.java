package kd.bos.orm.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Types;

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

/** O14: a field marked encrypted is stored encoded, read back plain and matched by a filter on its plain value. */
class EncryptedFieldJobTest {
	private static final DBRoute ROUTE = new DBRoute("test");

	/** Saves write the encoded text to the column, queries read it from the column's "_enp" companion. */
	@Test
	void storesEncodedReadsPlainAndFiltersOnThePlainValue() {
		DB.execute(ROUTE, "DROP TABLE IF EXISTS t_job_enc", null);
		DB.execute(ROUTE, "CREATE TABLE t_job_enc (fid BIGINT PRIMARY KEY, fphone VARCHAR(200),"
				+ " fphone_enp VARCHAR(200) GENERATED ALWAYS AS (fphone) STORED)", null);
		DynamicObjectType dt = Jobs.type(new DynamicObjectType("job_enc"), "t_job_enc", ROUTE.getRouteKey());
		DynamicSimpleProperty phone = Jobs.simple("phone", String.class, "fphone", Types.VARCHAR, false);
		phone.setEncrypt(true);
		dt.registerSimpleProperty(phone);
		ORMEntityInvokerImpl.register(dt);

		ORM orm = ORM.create();
		for (long id = 1; id <= 2; id++) {
			DynamicObject obj = orm.newDynamicObject("job_enc");
			obj.set("id", id);
			obj.set("phone", "1380000000" + id);
			orm.save(obj);
		}
		assertEquals("[" + Encrypters.encode("13800000001") + "]", JobTables.rows("SELECT fphone FROM t_job_enc WHERE fid = 1"));
		assertEquals("13800000002", orm.getById("job_enc", 2L).getString("phone"));
		DynamicObjectCollection found = orm.query("job_enc", "id, phone", new QFilter("phone", "=", "13800000002").toArray());
		assertEquals(1, found.size());
		assertEquals("13800000002", found.get(0).getString("phone"));
		assertEquals(1, orm.query("job_enc", "id", new QFilter("phone", "in", new Object[] { "13800000001", "x" }).toArray()).size());
	}
}
