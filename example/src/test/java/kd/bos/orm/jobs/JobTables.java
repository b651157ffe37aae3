/*
 * Registers a customer type and a bill type on the route "jobs" and gives the job tests their
 * tables, sample bills and query output as text. The static block runs once, on first use of the
 * class: it takes the shared lock through Jobs.lock() before touching any metadata or table, then
 * builds and registers both types, so create(), newBill() and rows() can rely on them. create()
 * must run before anything is saved, since it drops and recreates every table the types map to.
 * newBill() only builds objects in memory, and rows() reads back what was written on the same
 * route.
 */
package kd.bos.orm.jobs;

import static kd.bos.orm.jobs.Jobs.simple;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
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

/**
 * The entities of the CRUD job tests, registered with the metadata layer: a customer (basedata with a
 * multilingual name) and a bill (number, a remark in table group "ext", a multilingual name, a customer
 * reference and entry rows). Creates their tables afresh and reads rows back as text.
 */
final class JobTables {
	/**
	 * Both types, their locale types and the entry type take this route key, and exec() and rows()
	 * run their SQL on it, so the raw SQL and the ORM work on the same database.
	 */
	static final DBRoute ROUTE = new DBRoute("jobs");

	static {
		// Taken first so that no table here is dropped or written while another JVM holds the
		// lock; a second call does nothing because the connection is already set.
		Jobs.lock();
		// Jobs.type maps the customer to t_jb_customer and adds the long primary key id in column
		// fid.
		BasedataEntityType customer = Jobs.type(new BasedataEntityType("jb_customer"), "t_jb_customer", ROUTE.getRouteKey());
		customer.registerSimpleProperty(simple("number", String.class, "fnumber", Types.VARCHAR, false));
		multiLang(customer);
		ORMEntityInvokerImpl.register(customer);

		DynamicObjectType bill = Jobs.type(new DynamicObjectType("jb_bill"), "t_jb_bill", ROUTE.getRouteKey());
		bill.registerSimpleProperty(simple("billno", String.class, "fbillno", Types.VARCHAR, false));
		// The remark is put in table group "ext"; create() makes t_jb_bill_ext (fid, fremark) for
		// that group next to t_jb_bill.
		DynamicSimpleProperty remark = simple("remark", String.class, "fremark", Types.VARCHAR, false);
		remark.setTableGroup("ext");
		bill.registerSimpleProperty(remark);
		multiLang(bill);
		// Adds customer_id stored in fcustomerid, plus a complex property customer that is filled
		// from that id.
		Jobs.ref(bill, "customer", customer, "fcustomerid");
		// Entry rows have their own key fentryid; the table create() makes for them also has an
		// fid column linking each row to its bill.
		EntryType entry = new EntryType("entryentity");
		entry.setAlias("t_jb_billentry");
		entry.setDBRouteKey(ROUTE.getRouteKey());
		entry.registerSimpleProperty(simple("id", long.class, "fentryid", Types.BIGINT, true));
		entry.registerSimpleProperty(simple("seq", int.class, "fseq", Types.INTEGER, false));
		entry.registerSimpleProperty(simple("qty", BigDecimal.class, "fqty", Types.DECIMAL, false));
		bill.registerCollectionProperty(new EntryProp("entryentity", entry));
		ORMEntityInvokerImpl.register(bill);
	}

	private JobTables() {
	}

	/** Drops and creates the tables of both entities. */
	static void create() {
		// All six tables are dropped in one statement first, so rows left by an earlier test or
		// run are gone; the _l tables keyed by fpkid hold one row per language, with fid pointing
		// at the owner, as multiLang() expects.
		exec("DROP TABLE IF EXISTS t_jb_customer, t_jb_customer_l, t_jb_bill, t_jb_bill_ext, t_jb_bill_l, t_jb_billentry",
				"CREATE TABLE t_jb_customer (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50))",
				"CREATE TABLE t_jb_customer_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(50))",
				"CREATE TABLE t_jb_bill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcustomerid BIGINT)",
				"CREATE TABLE t_jb_bill_ext (fid BIGINT PRIMARY KEY, fremark VARCHAR(100))",
				"CREATE TABLE t_jb_bill_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(50))",
				"CREATE TABLE t_jb_billentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fqty NUMERIC(19,4))");
	}

	/**
	 * Runs the statements in the given order on ROUTE, without parameters; with no arguments it
	 * does nothing.
	 */
	static void exec(String... sqls) {
		for (String sql : sqls) {
			DB.execute(ROUTE, sql, null);
		}
	}

	/** A new bill with a Chinese and an English name and one entry row per quantity. */
	static DynamicObject newBill(ORM orm, String billNo, int... qtys) {
		// No id is set here. For "B7" the bill gets the remark "remark B7", a zh_CN name and the
		// en_US name "bill B7".
		DynamicObject bill = orm.newDynamicObject("jb_bill");
		bill.set("billno", billNo);
		bill.set("remark", "remark " + billNo);
		LocaleString name = new LocaleString("zh_CN", "单据" + billNo);
		name.setItem("en_US", "bill " + billNo);
		bill.set("name", name);
		// The rows are built from the collection's own item type. newBill(orm, "B1", 1, 2, 3)
		// gives seq 1, 2, 3 with qty 1, 2, 3, and no quantities give no rows.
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
		// Each row becomes its columns joined by "|", and the list prints through List.toString,
		// so two rows read like "[1|x, 2|y]". An empty result gives "[]", and a SQL null prints as
		// null.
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

	/**
	 * The name's column lives in the locale type (table <alias>_l, one row per language). The
	 * MuliLangTextProp on the owner is marked dbIgnore, so the owner's own table needs no fname
	 * column.
	 */
	private static void multiLang(DynamicObjectType dt) {
		DynamicObjectType locale = dt.getOrCreateLocaleType(); // table <alias>_l
		locale.setDBRouteKey(ROUTE.getRouteKey());
		locale.registerSimpleProperty(simple("name", String.class, "fname", Types.VARCHAR, false));
		MuliLangTextProp name = new MuliLangTextProp("name");
		name.setAlias("fname");
		name.setDbIgnore(true);
		dt.registerSimpleProperty(name);
	}
}
