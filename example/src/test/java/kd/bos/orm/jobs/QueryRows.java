package kd.bos.orm.jobs;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.example.SalesOrderExample;
import kd.bos.orm.ORM;

/** Rows the query tests read: a customer of their own (two languages) with three orders of two lines each; two lines share qty 10. */
final class QueryRows {
	static final ORM orm;
	static final Object customerId;
	static final String number;
	static final List<Object> orderIds;

	static {
		try {
			SalesOrderExample.register();
			SalesOrderExample.createTables();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		orm = ORM.create();
		DynamicObject customer = orm.newDynamicObject("demo_customer");
		customerId = orm.setPrimaryKey(customer);
		number = "Q" + customerId;
		customer.set("number", number);
		LocaleString name = new LocaleString("zh_CN", "查询客户");
		name.setItem("en_US", "Query customer");
		customer.set("name", name);
		orm.save(customer);
		orderIds = orm.save(List.of(SalesOrderExample.newOrder(orm, number + "-1", customerId, "bolt", 10, "nut", 20),
				SalesOrderExample.newOrder(orm, number + "-2", customerId, "washer", 1, "screw", 2),
				SalesOrderExample.newOrder(orm, number + "-3", customerId, "bolt", 10, "pin", 3)));
	}

	private QueryRows() {
	}
}
