package kd.bos.orm.jobs;

import static kd.bos.orm.jobs.Jobs.simple;
import static kd.bos.orm.jobs.Jobs.type;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.query.ORMEntityInvokerImpl;

/**
 * Entities on two routes: items (route j14, database test), groups of the route j14b, which the
 * setting db.url.j14b points at a second database test2, and orders in test that refer to both.
 * Items: 1 A, 2 B, 3 C. Groups: 11 X (kind G1), 12 Y (kind G2), 13 Z (kind G1, no order).
 * Orders: O1 (A, X), O2 (B, Y), O3 (C, X), O4 (C, Y). item2 is item again, through the route j14c on database test.
 */
final class TwoRoutes {
	static final String ROUTE = "j14", OTHER = "j14b";
	static final DBRoute route = new DBRoute(ROUTE), other = new DBRoute(OTHER);

	static synchronized void setUp() {
		Jobs.lock();
		// CREATE DATABASE fails if the database exists, so it runs only when test2 is absent.
		if (!DB.query(route, "SELECT 1 FROM pg_database WHERE datname = 'test2'", rs -> rs.next())) {
			DB.execute(route, "CREATE DATABASE test2");
		}
		// Points route j14b at test2 before any entity on that route is read.
		System.setProperty("db.url." + OTHER, "jdbc:postgresql://127.0.0.1:5432/test2");
		BasedataEntityType item = type(new BasedataEntityType("j14_item"), "t_j14_item", ROUTE);
		item.registerSimpleProperty(simple("number", String.class, "fnumber", Types.VARCHAR, false));
		ORMEntityInvokerImpl.register(item);
		BasedataEntityType group = type(new BasedataEntityType("j14_group"), "t_j14_group", OTHER);
		group.registerSimpleProperty(simple("number", String.class, "fnumber", Types.VARCHAR, false));
		group.registerSimpleProperty(simple("kind", String.class, "fkind", Types.VARCHAR, false));
		ORMEntityInvokerImpl.register(group);
		// Same table as item, reached through a route of its own.
		BasedataEntityType sameDb = type(new BasedataEntityType("j14_item2"), "t_j14_item", "j14c");
		sameDb.registerSimpleProperty(simple("number", String.class, "fnumber", Types.VARCHAR, false));
		ORMEntityInvokerImpl.register(sameDb);
		DynamicObjectType order = type(new DynamicObjectType("j14_order"), "t_j14_order", ROUTE);
		order.registerSimpleProperty(simple("billno", String.class, "fbillno", Types.VARCHAR, false));
		Jobs.ref(order, "item", item, "fitemid");
		Jobs.ref(order, "group", group, "fgroupid");
		Jobs.ref(order, "item2", sameDb, "fitemid");
		ORMEntityInvokerImpl.register(order);

		// Group 13 is left without an order, so queries by kind G1 must not drop or invent rows
		// for it.
		fill(route, "t_j14_item (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50))", row(1, "A"), row(2, "B"), row(3, "C"));
		fill(other, "t_j14_group (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fkind VARCHAR(10))", row(11, "X", "G1"),
				row(12, "Y", "G2"), row(13, "Z", "G1"));
		fill(route, "t_j14_order (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fitemid BIGINT, fgroupid BIGINT)",
				row(101, "O1", 1, 11), row(102, "O2", 2, 12), row(103, "O3", 3, 11), row(104, "O4", 3, 12));
	}

	/** Creates the table if absent and replaces its rows. */
	static void fill(DBRoute r, String table, Object[]... rows) {
		// The table name is the text before the first space, so the table argument must read "name
		// (columns)".
		String name = table.substring(0, table.indexOf(' '));
		// Rerunning keeps the schema and replaces only the rows.
		DB.execute(r, "CREATE TABLE IF NOT EXISTS " + table);
		DB.execute(r, "DELETE FROM " + name);
		// The first row sets the number of placeholders: every row must have that length, and at
		// least one row is needed.
		DB.executeBatch(r, "INSERT INTO " + name + " VALUES (" + String.join(",", Collections.nCopies(rows[0].length, "?")) + ")",
				List.of(rows));
	}

	static Object[] row(Object... values) {
		return values;
	}

	static List<String> column(kd.bos.algo.DataSet ds, String field) {
		List<String> values = new ArrayList<>();
		// A null value reads "null".
		ds.forEach(r -> values.add(String.valueOf(r.get(field))));
		return values;
	}
}
