/*
 * Exercises QFilter in memory, then through SQL generation. The first test builds one filter,
 * prints it, round-trips it through its serialized form, copies it, parses the same text with
 * parameters and evaluates it against given truth values. The second renders each operator into
 * the WHERE text and parameter list of a demo_bill query built by QueryRows' ORM, whose first use
 * registers the example entities and saves its rows.
 */
package kd.bos.orm.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlRequest;

/** filters built, combined, parsed, serialized, printed and evaluated; then each operator's SQL. */
class QFilterJobTest {

	@Test
	void buildsCombinesParsesSerializesPrintsAndEvaluatesFilters() {
		// and() hangs the OR group under the first filter: toString prints the whole tree, while
		// toCurrentString prints only the root's own condition.
		QFilter f = new QFilter("billno", QCP.equals, "A").and(new QFilter("customer_id", QCP.large_than, 5)
				.or(new QFilter("customer_id", QCP.in, new Object[] { 1, 2 })));
		assertEquals("billno = 'A' AND (customer_id > 5 OR customer_id in (1,2))", f.toString());
		assertEquals("billno = 'A'", f.toCurrentString());

		QFilter back = QFilter.fromSerializedString(f.toSerializedString());
		assertEquals(f.toString(), back.toString());
		// Date, BigDecimal, Long[] and null values check that serialization keeps the value types,
		// not just the printed text.
		QFilter typed = new QFilter("a", QCP.equals, new Date(86400000L)).and("b", QCP.large_equals, new BigDecimal("1.50"))
				.or(new QFilter("c", QCP.in, new Long[] { 1L, 2L }).and("d", QCP.equals, null));
		QFilter typedBack = QFilter.fromSerializedString(typed.toSerializedString());
		assertEquals(typed.toString(), typedBack.toString());
		// After the round trip the root still holds the Date. getNests(false).get(0) holds b's
		// BigDecimal and getNests(true).get(1) holds c's Long[], with the same values as before.
		assertEquals(new Date(86400000L), typedBack.getValue());
		assertEquals(new BigDecimal("1.50"), typedBack.getNests(false).get(0).getFilter().getValue());
		assertArrayEquals(new Long[] { 1L, 2L }, (Long[]) typedBack.getNests(true).get(1).getFilter().getValue());
		// A copy is a new object that prints the same.
		QFilter copy = f.copy();
		assertNotSame(f, copy);
		assertEquals(f.toString(), copy.toString());

		// Parameters bind to the ? marks in order: "A", 5, then 1 and 2 for the in list, giving
		// the same text as f.
		QFilter parsed = QFilter.of("billno = ? and (customer_id > ? or customer_id in (?, ?))", "A", 5, 1, 2);
		assertEquals(f.toString(), parsed.toString());

		// eval: billno = 'A' holds, customer_id > 5 fails, customer_id in (1,2) holds
		Map<String, Boolean> truth = Map.of("billno =", true, "customer_id >", false, "customer_id in", true);
		// eval asks the callback about each leaf and combines the answers: true AND (false OR
		// true) is true; with the in leaf false, true AND (false OR false) is false.
		assertTrue(f.eval(x -> truth.get(x.getProperty() + " " + x.getCP())));
		Map<String, Boolean> truth2 = Map.of("billno =", true, "customer_id >", false, "customer_id in", false);
		assertFalse(f.eval(x -> truth2.get(x.getProperty() + " " + x.getCP())));
	}

	/** The WHERE text and parameters the filter gives on demo_bill, read off the generated SQL. */
	private static String where(QFilter filter) {
		// The SQL is only generated, never run. The six characters of "WHERE " are skipped, and
		// Arrays.toString prints a null parameter array as null, which is why the cases without
		// parameters end in "null".
		SqlRequest r = QueryRows.orm.getQuerySql("demo_bill", "id", filter.toArray(), null, 0, -1).getValue();
		String sql = r.getSql();
		return sql.substring(sql.indexOf("WHERE ") + 6) + " " + java.util.Arrays.toString(r.getParams());
	}

	@Test
	void eachOperatorGivesItsSql() {
		assertEquals("A.fbillno = ? [x]", where(new QFilter("billno", QCP.equals, "x")));
		assertEquals("A.fbillno > ? [x]", where(new QFilter("billno", QCP.large_than, "x")));
		assertEquals("A.fbillno < ? [x]", where(new QFilter("billno", QCP.less_than, "x")));
		assertEquals("A.fbillno >= ? [x]", where(new QFilter("billno", QCP.large_equals, "x")));
		assertEquals("A.fbillno <= ? [x]", where(new QFilter("billno", QCP.less_equals, "x")));
		assertEquals("A.fbillno != ? [x]", where(new QFilter("billno", QCP.not_equals, "x")));
		assertEquals("A.fbillno <> ? [x]", where(new QFilter("billno", QCP.not_equals2, "x")));
		assertEquals("A.fbillno like ?  [x%]", where(new QFilter("billno", QCP.like, "x%")));
		assertEquals("A.fbillno not like ?  [x%]", where(new QFilter("billno", QCP.not_like, "x%")));
		// The duplicate "a" is dropped from both the placeholders and the parameters.
		assertEquals("A.fbillno in (?,?) [a, b]", where(new QFilter("billno", QCP.in, new Object[] { "a", "b", "a" })));
		assertEquals("A.fbillno not in (?,?) [a, b]", where(new QFilter("billno", QCP.not_in, new Object[] { "a", "b" })));
		// A one-element list becomes a plain = or !=.
		assertEquals("A.fbillno=? [a]", where(new QFilter("billno", QCP.in, new Object[] { "a" })));
		assertEquals("A.fbillno!=? [a]", where(new QFilter("billno", QCP.not_in, new Object[] { "a" })));
		// An empty in list matches nothing and becomes 1!=1; an empty not in list matches every
		// row and becomes 1=1.
		assertEquals("1!=1 null", where(new QFilter("billno", QCP.in, new Object[0])));
		assertEquals("1=1 null", where(new QFilter("billno", QCP.not_in, new Object[0])));
		// A null value turns = and != into is null and is not null, with no parameter.
		assertEquals("A.fbillno is null null", where(new QFilter("billno", QCP.equals, null)));
		assertEquals("A.fbillno is not null null", where(new QFilter("billno", QCP.not_equals, null)));
		assertEquals("A.fbillno is null null", where(QFilter.isNull("billno")));
		assertEquals("A.fbillno is null null", where(new QFilter("billno", QCP.is_null, null)));
		assertEquals("A.fbillno is not null null", where(new QFilter("billno", QCP.is_notnull, null)));
		assertEquals("A.fbillno ilike ?  [X%]", where(new QFilter("billno", QCP.ILIKE, "X%")));
		// exists on the reference customer builds a subquery on the customer table joined by fid =
		// fcustomerid, with the inner filter's condition and parameter inside it.
		assertEquals(" exists ( SELECT AA.fid \"id\"\r\nFROM T_DEMO_CUSTOMER AA  \r\nWHERE AA.fid = A.fcustomerid AND AA.fnumber = ? ) [n]",
				where(QFilter.exists("customer", new QFilter("number", QCP.equals, "n"))));
		assertEquals("A.fbillno is not null null", where(QFilter.isNotNull("billno")));
		assertEquals("A.fbillno is null null", where(QFilter.of("billno = ?", (Object) null)));
		assertEquals("(A.fbillno not like ?  OR A.fbillno not in (?,?)) [x%, a, b]",
				where(QFilter.of("billno not like ? or billno not in (?, ?)", "x%", "a", "b")));
		// Chained or() and and() apply left to right: the OR is grouped first, and the AND then
		// wraps it.
		assertEquals("((A.fbillno = ? OR A.fid > ?) AND A.fcustomerid = ?) [x, 1, 2]",
				where(new QFilter("billno", QCP.equals, "x").or("id", QCP.large_than, 1).and("customer_id", QCP.equals, 2)));
	}
}
