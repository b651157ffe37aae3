package kd.bos.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

class SalesOrderExampleTest {

	@Test
	void savesQueriesLoadsCountsAndDeletesOrders() throws Exception {
		SalesOrderExample.register();
		SalesOrderExample.createTables();
		ORM orm = ORM.create();
		DynamicObject customer = orm.newDynamicObject("demo_customer");
		Object customerId = orm.setPrimaryKey(customer);
		customer.set("number", "T" + customerId);
		customer.set("name", new LocaleString("zh_CN", "测试客户"));
		orm.save(customer);
		List<Object> ids = orm.save(List.of(SalesOrderExample.newOrder(orm, "T-1", customerId, "bolt", 10, "nut", 20),
				SalesOrderExample.newOrder(orm, "T-2", customerId, "washer", 1, "screw", 2)));

		DynamicObjectCollection found = orm.query("demo_bill", "id, billno, customer.name, entryentity.id, entryentity.qty",
				new QFilter("customer.number", "=", "T" + customerId).and("entryentity.qty", ">", 5).toArray(),
				"billno");
		assertEquals(1, found.size());
		assertEquals("T-1", found.get(0).getString("billno"));

		DynamicObject loaded = orm.getById("demo_bill", ids.get(0));
		assertEquals("T-1", loaded.getString("billno"));
		assertEquals(2, loaded.getDynamicObjectCollection("entryentity").size());
		assertEquals("测试客户", loaded.getDynamicObject("customer").getLocaleString("name").getItem("zh_CN"));

		QFilter[] ofCustomer = new QFilter("customer.id", "=", customerId).toArray();
		assertEquals(2, orm.count("test", "demo_bill", ofCustomer));
		assertTrue(orm.delete("demo_bill", ids.get(1)));
		assertEquals(1, orm.count("test", "demo_bill", ofCustomer));
	}
}
