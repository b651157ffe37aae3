/*
 * Defines a customer type and a sales order type in code, creates their tables from a schema
 * script, then runs one pass through the ORM: save, filtered query, load by id, count and delete,
 * printing each result. main must call register and createTables first, because every later ORM
 * call names the types only by their keys, demo_customer and demo_bill. describe turns results
 * into text with sorted keys, so the printed lines come out in a fixed order.
 */
package kd.bos.example;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The library's start: a customer (basedata with a multilingual name) and a sales order (a customer
 * reference and an entry of lines) saved, queried, loaded, counted and deleted through the ORM.
 */
public class SalesOrderExample {
	private static final String ROUTE = "demo";

	public static void main(String[] args) throws IOException {
		register();
		createTables();
		ORM orm = ORM.create();

		// The prefix "C" makes the customer number "C" plus the new id; the filter below rebuilds
		// that same number to find this customer.
		Object customerId = saveCustomer(orm, "C", "示例客户", "Demo customer");

		List<DynamicObject> orders = new ArrayList<>();
		orders.add(newOrder(orm, "SO-1", customerId, "bolt", 10, "nut", 20));
		orders.add(newOrder(orm, "SO-2", customerId, "washer", 1, "screw", 2));
		// The returned ids follow the list order: ids.get(0) is SO-1 and ids.get(1) is SO-2.
		List<Object> ids = orm.save(orders);
		System.out.println("saved orders: " + ids);

		// Both parts must hold. SO-1 has lines with qty 10 and 20 and passes, while SO-2 has only
		// 1 and 2 and fails; the test expects one bill, SO-1.
		QFilter filter = new QFilter("customer.number", "=", "C" + customerId)
				.and(new QFilter("entryentity.qty", ">", 5));
		DynamicObjectCollection found = orm.query("demo_bill", "id, billno, customer_id, customer.number, customer.name,"
				+ " entryentity.id, entryentity.seq, entryentity.material, entryentity.qty", filter.toArray(), "billno");
		System.out.println("queried: " + describe(found));
		System.out.println("loaded: " + describe(orm.getById("demo_bill", ids.get(0))));
		QFilter ofCustomer = new QFilter("customer.id", "=", customerId);
		System.out.println("count: " + orm.count("demo", "demo_bill", ofCustomer.toArray()));
		// Deleting SO-2 leaves one order of the customer, so the test expects the count to go from
		// 2 to 1.
		System.out.println("deleted " + ids.get(1) + ": " + orm.delete("demo_bill", ids.get(1)) + ", count now: "
				+ orm.count("demo", "demo_bill", ofCustomer.toArray()));
	}

	/** Registers the customer and the sales order types with the metadata layer. */
	public static void register() {
		// type sets the table name and the demo route. Every type and the locale type share ROUTE,
		// the route that createTables writes to.
		BasedataEntityType customer = type(new BasedataEntityType("demo_customer"), "t_demo_customer");
		customer.registerSimpleProperty(simple("id", long.class, "fid", true));
		customer.registerSimpleProperty(simple("number", String.class, "fnumber", false));
		DynamicObjectType locale = customer.getOrCreateLocaleType(); // table t_demo_customer_L
		locale.setDBRouteKey(ROUTE);
		locale.registerSimpleProperty(simple("name", String.class, "fname", false));
		MuliLangTextProp name = new MuliLangTextProp("name");
		name.setAlias("fname");
		name.setDbIgnore(true); // stored in the locale table only
		customer.registerSimpleProperty(name);
		// After registration, main and the filters reach this type only through its key
		// demo_customer.
		ORMEntityInvokerImpl.register(customer);

		DynamicObjectType order = type(new DynamicObjectType("demo_bill"), "t_demo_bill");
		order.registerSimpleProperty(simple("id", long.class, "fid", true));
		order.registerSimpleProperty(simple("billno", String.class, "fbillno", false));
		// customer_id holds the raw key. The complex property customer below maps to the same
		// column fcustomerid and reads the referenced customer through customer_id, so filters can
		// use customer.number and customer.id.
		order.registerSimpleProperty(simple("customer_id", long.class, "fcustomerid", false));
		DynamicComplexProperty ref = new DynamicComplexProperty("customer", "customer_id", customer, false);
		ref.setAlias("fcustomerid");
		order.registerComplexProperty(ref);
		EntryType line = type(new EntryType("entryentity"), "t_demo_billentry");
		line.registerSimpleProperty(simple("id", long.class, "fentryid", true));
		line.registerSimpleProperty(simple("seq", int.class, "fseq", false));
		line.registerSimpleProperty(simple("material", String.class, "fmaterial", false));
		line.registerSimpleProperty(simple("qty", BigDecimal.class, "fqty", false));
		// The entry is named entryentity; newOrder fills it and the filters and the query address
		// its fields as entryentity.qty and so on.
		order.registerCollectionProperty(new EntryProp("entryentity", line));
		ORMEntityInvokerImpl.register(order);
	}

	/** Creates the example's tables where they are absent. */
	public static void createTables() throws IOException {
		// The script is split at every ';'. A semicolon inside a statement's own text would
		// therefore cut that statement in two. Blank pieces, such as the text after the last ';',
		// are skipped.
		try (InputStream in = SalesOrderExample.class.getResourceAsStream("/demo_schema.sql")) {
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
				if (!sql.isBlank()) {
					DB.execute(new DBRoute(ROUTE), sql.trim(), null);
				}
			}
		}
	}

	/** Saves a customer numbered by its prefix and new id, with a Chinese and an English name; returns the id. */
	public static Object saveCustomer(ORM orm, String prefix, String zhName, String enName) {
		DynamicObject customer = orm.newDynamicObject("demo_customer");
		// The key is assigned before saving so that the number can include it; the same id is
		// returned to the caller.
		Object id = orm.setPrimaryKey(customer);
		customer.set("number", prefix + id);
		// Creates the name in zh_CN and then adds en_US, giving two languages. The test shows both
		// after a load, but only zh_CN in the query result.
		LocaleString name = new LocaleString("zh_CN", zhName);
		name.setItem("en_US", enName);
		customer.set("name", name);
		orm.save(customer);
		return id;
	}

	/** An order of lines, each a material and its quantity. */
	public static DynamicObject newOrder(ORM orm, String billNo, Object customerId, Object... lines) {
		DynamicObject order = orm.newDynamicObject("demo_bill");
		order.set("billno", billNo);
		order.set("customer_id", customerId);
		DynamicObjectCollection entries = order.getDynamicObjectCollection("entryentity");
		// lines is read in pairs of material and quantity, so it must have an even length. For
		// example, "bolt", 10, "nut", 20 gives seq 1 bolt 10 and seq 2 nut 20. An odd length fails
		// on lines[i + 1].
		for (int i = 0; i < lines.length; i += 2) {
			DynamicObject line = new DynamicObject(entries.getDynamicObjectType());
			entries.add(line);
			line.set("seq", i / 2 + 1);
			line.set("material", lines[i]);
			// The quantity goes through its text into BigDecimal, so both 10 and "10" work. Once
			// the order is read back, the test sees it as 10.0000.
			line.set("qty", new BigDecimal(lines[i + 1].toString()));
		}
		return order;
	}

	private static <T extends DynamicObjectType> T type(T dt, String table) {
		dt.setAlias(table);
		dt.setDBRouteKey(ROUTE);
		return dt;
	}

	private static DynamicSimpleProperty simple(String name, Class<?> type, String column, boolean pk) {
		DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, null);
		p.setAlias(column);
		p.setPrimaryKey(pk);
		return p;
	}

	/** The object's values by property name: references and entry rows nested, languages by locale. */
	@SuppressWarnings("unchecked")
	private static String describe(Object value) {
		// Properties are collected in a TreeMap so that the output is sorted by name. Locale
		// properties are skipped; their languages show through the name property's value.
		if (value instanceof DynamicObject) {
			DynamicObject obj = (DynamicObject) value;
			Map<String, String> values = new TreeMap<>();
			for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
				if (!(p instanceof DynamicLocaleProperty)) {
					values.put(p.getName(), describe(obj.get(p.getName())));
				}
			}
			return values.toString();
		} else if (value instanceof List) {
			List<String> items = new ArrayList<>();
			for (Object item : (List<Object>) value) {
				items.add(describe(item));
			}
			return items.toString();
		}
		// Maps, such as a multilingual name, are sorted by key, which gives en_US before zh_CN.
		// Any other value, null included, prints through String.valueOf.
		return value instanceof Map ? new TreeMap<>((Map<String, Object>) value).toString() : String.valueOf(value);
	}
}
