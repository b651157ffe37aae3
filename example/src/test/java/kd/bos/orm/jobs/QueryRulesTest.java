/*
 * Checks query rules against the demo_bill fixture rows from QueryJobsTest and QueryRows, reached
 * through the shared orm. The rules covered are paged reads, select fields that hide text in
 * codes, a sub-query filter combined with an IN list large enough for the temp table path, casts,
 * entry-field queries and OQL clause splitting under both parsers. The only global state changed
 * here is HugeInConfig's static optType, and that test restores it in finally.
 */
package kd.bos.orm.jobs;

import static kd.bos.orm.jobs.QueryJobsTest.OWN;
import static kd.bos.orm.jobs.QueryJobsTest.rows;
import static kd.bos.orm.jobs.QueryJobsTest.values;
import static kd.bos.orm.jobs.QueryRows.number;
import static kd.bos.orm.jobs.QueryRows.orderIds;
import static kd.bos.orm.jobs.QueryRows.orm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.crud.read.DynamicObjectParser;
import kd.bos.orm.query.oql.g.expr.SQLInjectionException;
import kd.bos.orm.query.oql.q.expr.QInfo;

/** The rules the query jobs rest on: paging borders, select-field injection checks, OQL clause splitting, casts, entry keys. */
class QueryRulesTest {

	@Test
	void pagesMeetAtTheirBordersWithoutLosingRows() {
		// The data set is ordered by billno, and parsePage(2) yields collections of at most two
		// rows, so the three bills come out as pages [Q-1, Q-2] and [Q-3].
		DynamicObjectParser parser = new DynamicObjectParser(orm.queryDataSet("a", "demo_bill", "id, billno", OWN, "billno"),
				"demo_bill", new HashMap<>(), orm.optimization(), orm.hint());
		List<List<String>> pages = new ArrayList<>();
		for (Iterator<DynamicObjectCollection> it = parser.parsePage(2); it.hasNext();) {
			pages.add(values(it.next(), "billno"));
		}
		assertEquals(List.of(List.of("Q-1", "Q-2"), List.of("Q-3")), pages);

		// Three rows match, so starting at index 2 leaves only Q-3, and the next line's start of 3
		// gives an empty result rather than an error.
		assertEquals(List.of("[Q-3]"), rows(orm.queryDataSet("a", "demo_bill", "billno", OWN, "billno", 2, 2)));
		assertEquals(List.of(), rows(orm.queryDataSet("a", "demo_bill", "billno", OWN, "billno", 3, 2)));
		// A start past the end (3, 1) and a zero length (0, 0) both give an empty collection.
		assertEquals(List.of(), values(orm.toPlainDynamicObjectCollection(orm.queryDataSet("a", "demo_bill", "billno", OWN, "billno"), 3, 1), "billno"));
		assertEquals(List.of(), values(orm.toPlainDynamicObjectCollection(orm.queryDataSet("a", "demo_bill", "billno", OWN, "billno"), 0, 0), "billno"));
	}

	@Test
	void selectFieldsMayNotHideTextInCodes() {
		// Each field hides text in a code: a character code, a hex function, a hex literal or a
		// binary literal.
		for (String field : new String[] { "chr(65) x", "hex(billno) x", "0x41 x", "0b1 x" }) {
			Throwable e = assertThrows(RuntimeException.class, () -> orm.queryDataSet("a", "demo_bill", "billno, " + field, OWN));
			// The injection check's exception may arrive wrapped, so the cause chain is walked
			// until an SQLInjectionException or the root cause.
			while (e.getCause() != null && !(e instanceof SQLInjectionException)) {
				e = e.getCause();
			}
			assertTrue(e instanceof SQLInjectionException, field + ": " + e);
		}
		// A plain function such as upper is still allowed, and the limit of 1 gives one row
		// holding billno and its upper-case copy.
		assertEquals(List.of("[Q-1, Q-1]"), rows(orm.queryDataSet("a", "demo_bill", "billno, upper(billno) u", OWN, "billno", 1)));
	}

	@Test
	void aSubQueryInKeepsItsSqlWhenAHugeInGoesToATempTable() throws Exception {
		// optType is static and read reflectively, so the old value is kept and put back in
		// finally; without that, later tests would run on the temp table path.
		Field type = HugeInConfig.class.getDeclaredField("optType");
		type.setAccessible(true);
		Object old = type.get(null);
		type.set(null, HugeInConfig.OptType.temp_table); // as -Dorm.opt.in.type=temp sets it at start
		try {
			// One id more than inThreshold pushes the IN list onto the temp table path. The first
			// three ids are real order ids and the rest are negative, so they match nothing (for
			// example, i = 3 gives -3).
			Object[] ids = new Object[HugeInConfig.inThreshold() + 1];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = i < 3 ? ((Number) orderIds.get(i)).longValue() : -(long) i;
			}
			QFilter[] filters = { new QFilter("id", "in", new QParameter("select fid from t_demo_bill where fbillno in (?, ?)",
					number + "-1", number + "-2")), new QFilter("id", "in", ids) };
			// The sub-query keeps Q-1 and Q-2 and the big IN admits all three bills, so both the
			// rows and the count give two.
			assertEquals(List.of("[Q-1]", "[Q-2]"), rows(orm.queryDataSet("a", "demo_bill", "billno", filters, "billno")));
			assertEquals(2, orm.count("a", "demo_bill", filters));
		} finally {
			type.set(null, old);
		}
	}

	@Test
	void castsRunOnTheDatabase() {
		// With ordering by billno and then qty, the limit of 2 returns the first bill's two entry
		// rows, and their cast values are 10 and 20.
		assertEquals(List.of("[Q-1, 10]", "[Q-1, 20]"),
				rows(orm.queryDataSet("a", "demo_bill", "billno, cast(entryentity.qty as int) q", OWN, "billno, entryentity.qty", 2)));
	}

	@Test
	void aQueryOfEntryFieldsSelectsTheEntryKeysItself() {
		// Only id, billno and entryentity.qty are named, yet the entry rows come back nested under
		// the bill, ordered by qty.
		DynamicObjectCollection bills = orm.query("demo_bill", "id, billno, entryentity.qty", OWN, "billno, entryentity.qty", 1);
		assertEquals(List.of("10", "20"), values(bills.get(0).getDynamicObjectCollection("entryentity"), "qty"));
	}

	/** The default parser joins its tokens with spaces: "sum ( x ) , y". */
	private static String squeeze(String s) {
		// Order matters; for example, "sum ( x ) , y" becomes "sum(x ) , y", then "sum(x) , y",
		// then "sum(x),y", matching the other parser's "sum(x),y".
		return s.replace(" ( ", "(").replace(" ) ", ") ").replace(" )", ")").replace(" , ", ",").replace(", ", ",");
	}

	@Test
	void oqlSplitsIntoItsClausesWithEitherParser() throws Exception {
		// This one query uses TOP, DISTINCT, an alias, parameters, a quoted literal, GROUP BY,
		// HAVING and ORDER BY.
		String oql = "SELECT TOP 5 DISTINCT billno, sum(entryentity.qty) q FROM demo_bill WHERE customer_id = ? AND billno like 'x%'"
				+ " GROUP BY billno HAVING sum(entryentity.qty) > ? ORDER BY billno desc";
		// The results arrive as answers.get(0) and answers.get(1), one per parser run, and the
		// second must equal the first.
		List<List<String>> answers = QueryRows.withEitherParser(() -> {
			QInfo q = QInfo.parse(oql, false);
			// Field names containing "from" must not start the FROM clause; with no TOP the parser
			// gives -1, and with no WHERE it gives null filters.
			QInfo plain = QInfo.parse("select datefrom, fromx from demo_bill", false);
			QInfo keywordTail = QInfo.parse("select id, datefrom from demo_bill", false);
			// Tabs, newlines, repeated spaces and "order by" inside a quoted literal must not
			// split the clauses.
			QInfo literal = QInfo.parse("SELECT\tbillno\nFROM demo_bill\nWHERE billno = 'order by x'\nORDER   BY billno", false);
			// Without a FROM keyword the parse fails.
			assertThrows(RuntimeException.class, () -> QInfo.parse("select billno demo_bill", false));
			return List.of(squeeze(q.getTop() + "|" + q.isDistinct() + "|" + q.getSelectFields().trim() + "|" + q.getEntityName() + "|"
					+ q.getFilters().trim() + "|" + q.getGroupBys().trim() + "|" + q.getHaving().trim() + "|" + q.getOrderBys()),
					squeeze(plain.getSelectFields().trim() + "|" + plain.getEntityName() + "|" + plain.getTop() + "|" + plain.getFilters()),
					squeeze(literal.getFilters().trim() + "|" + literal.getOrderBys().trim()),
					squeeze(keywordTail.getSelectFields().trim() + "|" + keywordTail.getEntityName()));
		});
		assertEquals(List.of("5|true|billno,sum(entryentity.qty) q|demo_bill|customer_id = ? AND billno like 'x%'|billno"
				+ "|sum(entryentity.qty) > ?|billno desc", "datefrom,fromx|demo_bill|-1|null", "billno = 'order by x'|billno",
				"id,datefrom|demo_bill"), answers.get(0));
		assertEquals(answers.get(0), answers.get(1));
	}
}
