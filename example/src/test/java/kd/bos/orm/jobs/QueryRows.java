package kd.bos.orm.jobs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.example.SalesOrderExample;
import kd.bos.orm.ORM;
import kd.bos.orm.query.oql.q.parser.QParser;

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
		// Created once per JVM; every test class that reads these fields shares this customer and
		// these orders.
		orm = ORM.create();
		customerId = SalesOrderExample.saveCustomer(orm, "Q", "查询客户", "Query customer");
		// Each run gets its own number from the generated customer id, so earlier runs' rows don't
		// match the filters.
		number = "Q" + customerId;
		// The ids come back in list order: index 1 is Q-2.
		orderIds = orm.save(List.of(SalesOrderExample.newOrder(orm, number + "-1", customerId, "bolt", 10, "nut", 20),
				SalesOrderExample.newOrder(orm, number + "-2", customerId, "washer", 1, "screw", 2),
				SalesOrderExample.newOrder(orm, number + "-3", customerId, "bolt", 10, "pin", 3)));
	}

	private QueryRows() {
	}

	/** The call's answers with the newer OQL parser, then with the older one (as -Dorm.oql.parser.newVersion=false sets it at start). */
	static <T> List<T> withEitherParser(Callable<T> call) throws Exception {
		Field f = QParser.class.getDeclaredField("newVersion");
		f.setAccessible(true);
		List<T> answers = new ArrayList<>();
		for (boolean newVersion : new boolean[] { true, false }) {
			// The field is static, so it is set with a null target.
			f.set(null, newVersion);
			try {
				answers.add(call.call());
			} finally {
				// Always put back to true, even if the call throws. A false value that was set
				// before is not restored.
				f.set(null, true);
			}
		}
		return answers;
	}
}
