package kd.bos.orm.jobs;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DBConfig;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.orm.ORM;

/**
 * The entities of the CRUD job tests, registered with the metadata layer: a customer (basedata with a
 * multilingual name) and a bill (number, a remark in table group "ext", a multilingual name, a customer
 * reference and entry rows). Creates their tables afresh and reads rows back as text.
 */
final class JobTables {
	static final DBRoute ROUTE = new DBRoute("jobs");
	/** Runs from other checkouts share the database: one JVM at a time uses these tables, holding this lock till it exits. */
	private static final Connection LOCK;

	static {
		try {
			LOCK = DBConfig.of(ROUTE.getRouteKey()).createConnection();
			LOCK.createStatement().execute("SELECT pg_advisory_lock(7311)");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		BasedataEntityType customer = type(new BasedataEntityType("jb_customer"), "t_jb_customer");
		customer.registerSimpleProperty(simple("id", long.class, "fid", true));
		customer.registerSimpleProperty(simple("number", String.class, "fnumber", false));
		multiLang(customer);
		ORMEntityInvokerImpl.register(customer);

		DynamicObjectType bill = type(new DynamicObjectType("jb_bill"), "t_jb_bill");
		bill.registerSimpleProperty(simple("id", long.class, "fid", true));
		bill.registerSimpleProperty(simple("billno", String.class, "fbillno", false));
		DynamicSimpleProperty remark = simple("remark", String.class, "fremark", false);
		remark.setTableGroup("ext");
		bill.registerSimpleProperty(remark);
		multiLang(bill);
		bill.registerSimpleProperty(simple("customer_id", long.class, "fcustomerid", false));
		DynamicComplexProperty ref = new DynamicComplexProperty("customer", "customer_id", customer, false);
		ref.setAlias("fcustomerid");
		bill.registerComplexProperty(ref);
		EntryType entry = type(new EntryType("entryentity"), "t_jb_billentry");
		entry.registerSimpleProperty(simple("id", long.class, "fentryid", true));
		entry.registerSimpleProperty(simple("seq", int.class, "fseq", false));
		entry.registerSimpleProperty(simple("qty", BigDecimal.class, "fqty", false));
		bill.registerCollectionProperty(new EntryProp("entryentity", entry));
		ORMEntityInvokerImpl.register(bill);
	}

	private JobTables() {
	}

	/** Drops and creates the tables of both entities. */
	static void create() {
		exec("DROP TABLE IF EXISTS t_jb_customer, t_jb_customer_l, t_jb_bill, t_jb_bill_ext, t_jb_bill_l, t_jb_billentry",
				"CREATE TABLE t_jb_customer (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50))",
				"CREATE TABLE t_jb_customer_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(50))",
				"CREATE TABLE t_jb_bill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcustomerid BIGINT)",
				"CREATE TABLE t_jb_bill_ext (fid BIGINT PRIMARY KEY, fremark VARCHAR(100))",
				"CREATE TABLE t_jb_bill_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(50))",
				"CREATE TABLE t_jb_billentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fqty NUMERIC(19,4))");
	}

	static void exec(String... sqls) {
		for (String sql : sqls) {
			DB.execute(ROUTE, sql, null);
		}
	}

	/** A new bill with a Chinese and an English name and one entry row per quantity. */
	static DynamicObject newBill(ORM orm, String billNo, int... qtys) {
		DynamicObject bill = orm.newDynamicObject("jb_bill");
		bill.set("billno", billNo);
		bill.set("remark", "remark " + billNo);
		LocaleString name = new LocaleString("zh_CN", "单据" + billNo);
		name.setItem("en_US", "bill " + billNo);
		bill.set("name", name);
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
		for (int i = 0; i < qtys.length; i++) {
			DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
			rows.add(row);
			row.set("seq", i + 1);
			row.set("qty", new BigDecimal(qtys[i]));
		}
		return bill;
	}

	/** The rows of a query, each row's columns joined by "|". */
	static String rows(String sql, Object... params) {
		return DB.query(ROUTE, sql, params, rs -> {
			List<String> rows = new ArrayList<>();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? "|" : "").append(rs.getObject(i));
				}
				rows.add(row.toString());
			}
			return rows.toString();
		});
	}

	private static void multiLang(DynamicObjectType dt) {
		DynamicObjectType locale = dt.getOrCreateLocaleType(); // table <alias>_l
		locale.setDBRouteKey(ROUTE.getRouteKey());
		locale.registerSimpleProperty(simple("name", String.class, "fname", false));
		MuliLangTextProp name = new MuliLangTextProp("name");
		name.setAlias("fname");
		name.setDbIgnore(true);
		dt.registerSimpleProperty(name);
	}

	private static <T extends DynamicObjectType> T type(T dt, String table) {
		dt.setAlias(table);
		dt.setDBRouteKey(ROUTE.getRouteKey());
		return dt;
	}

	private static DynamicSimpleProperty simple(String name, Class<?> type, String column, boolean pk) {
		DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, null);
		p.setAlias(column);
		p.setPrimaryKey(pk);
		return p;
	}
}
