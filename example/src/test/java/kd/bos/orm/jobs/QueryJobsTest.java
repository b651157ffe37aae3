/*
 * Runs ORM queries against the fixture bills in QueryRows and checks object queries, DataSet
 * paging, distinct, exists, count and aggregates. It also covers turning DataSets into plain
 * objects, OQL text under both parsers, and the SQL tree built without executing it. The helpers
 * rows and values turn results into strings. They strip BigDecimal scale and replace the
 * run-specific customer number with "Q", so expected values stay fixed across runs.
 */
package kd.bos.orm.jobs;

import static kd.bos.orm.jobs.QueryRows.customerId;
import static kd.bos.orm.jobs.QueryRows.number;
import static kd.bos.orm.jobs.QueryRows.orderIds;
import static kd.bos.orm.jobs.QueryRows.orm;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.WithDistinctable;

/** Queries on the rows of {@link QueryRows}: Q-1 (bolt 10, nut 20), Q-2 (washer 1, screw 2), Q-3 (bolt 10, pin 3). */
class QueryJobsTest {
	/**
	 * OWN filters on the bill's own customer id and BY_NUMBER on the referenced customer's number;
	 * both select the same three bills.
	 */
	static final QFilter[] OWN = new QFilter("customer_id", "=", customerId).toArray();
	static final QFilter[] BY_NUMBER = new QFilter("customer.number", "=", number).toArray();

	/**
	 * Try-with-resources closes the DataSet after the rows are read; each row becomes
	 * Arrays.toString of its values, such as "[Q-1, 10]".
	 */
	static List<String> rows(DataSet ds) {
		List<String> ret = new ArrayList<>();
		try (DataSet d = ds) {
			for (Row r : d) {
				Object[] vs = new Object[r.size()];
				for (int i = 0; i < vs.length; i++) {
					// stripTrailingZeros alone turns 10.00 into 1E+1, and toPlainString then
					// prints it as "10".
					vs[i] = r.get(i) instanceof BigDecimal ? ((BigDecimal) r.get(i)).stripTrailingZeros().toPlainString() : r.get(i);
				}
				ret.add(Arrays.toString(vs).replace(number, "Q"));
			}
		}
		return ret;
	}

	/**
	 * Reads one property from each object; a null value becomes "null" through String.valueOf.
	 */
	static List<String> values(List<DynamicObject> objs, String prop) {
		List<String> ret = new ArrayList<>();
		for (DynamicObject o : objs) {
			Object v = o.get(prop);
			ret.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v).replace(number, "Q"));
		}
		return ret;
	}

	@Test
	void queriesObjectsAcrossReferenceEntryAndLanguage() {
		// Q-1 (10, 20) and Q-3 (10) each have a line above 5, but Q-2 (1, 2) does not. Descending
		// billno order with a limit of 2 gives Q-3 and then Q-1.
		DynamicObjectCollection bills = orm.query("demo_bill", "id, billno, customer.name, entryentity.id, entryentity.qty",
				new QFilter("customer.number", "=", number).and("entryentity.qty", ">", 5).toArray(), "billno desc", 2);
		assertEquals(List.of("Q-3", "Q-1"), values(bills, "billno"));
		// The entry filter also prunes the loaded lines: Q-3 keeps bolt 10 and drops pin 3.
		assertEquals(List.of("10"), values(bills.get(0).getDynamicObjectCollection("entryentity"), "qty"));
		assertEquals(List.of("10", "20"), values(bills.get(1).getDynamicObjectCollection("entryentity"), "qty"));
		assertEquals("查询客户", bills.get(0).getDynamicObject("customer").getLocaleString("name").getItem("zh_CN"));

		// "%-2" matches only the second bill, whose primary key is orderIds.get(1).
		DynamicObject one = orm.queryOne("demo_bill", "id, billno", new QFilter("customer_id", "=", customerId)
				.and("billno", "like", "%-2").toArray());
		assertEquals(orderIds.get(1), one.getPkValue());
		// A filter that matches nothing gives null rather than an exception.
		assertNull(orm.queryOne("demo_bill", "id", new QFilter("id", "=", -1L).toArray()));

		// Without a select list, queryOne loads every property, including the entry lines with
		// their materials.
		DynamicObject own = orm.queryOne("demo_bill", new QFilter("id", "=", orderIds.get(1)).toArray());
		assertEquals(number + "-2", own.getString("billno"));
		assertEquals(customerId, own.get("customer_id"));
		assertEquals(List.of("washer", "screw"), values(own.getDynamicObjectCollection("entryentity"), "material"));
		assertEquals(3, orm.query("demo_bill", OWN).size());
	}

	@Test
	void queriesDataSetsPagesExistsCountsAndAggregates() {
		// There is one row per entry line; ordering by billno and then qty, the first three are
		// Q-1 10, Q-1 20 and Q-2 1.
		assertEquals(List.of("[Q-1, 10]", "[Q-1, 20]", "[Q-2, 1]"),
				rows(orm.queryDataSet("a", "demo_bill", "billno, entryentity.qty", OWN, "billno, entryentity.qty", 3)));
		// Start 1 with length 1 skips Q-1 and returns only Q-2.
		assertEquals(List.of("[Q-2]"), rows(orm.queryDataSet("a", "demo_bill", "billno", OWN, "billno", 1, 1)));
		// A negated difference keeps its parentheses.
		assertEquals(List.of("[Q-1, -9]", "[Q-1, -19]", "[Q-2, 0]"),
				rows(orm.queryDataSet("a", "demo_bill", "billno, -(entryentity.qty - 1) n", OWN, "billno, entryentity.qty", 3)));
		// The entry condition yields one row per line, so each bill appears twice unless
		// WithDistinctable collapses the duplicates.
		QFilter[] anyLine = new QFilter("customer_id", "=", customerId).and("entryentity.qty", ">", 0).toArray();
		assertEquals(List.of("[Q-1]", "[Q-1]", "[Q-2]", "[Q-2]", "[Q-3]", "[Q-3]"),
				rows(orm.queryDataSet("a", "demo_bill", "billno", anyLine, "billno", 0, 10, null)));
		assertEquals(List.of("[Q-1]", "[Q-2]", "[Q-3]"),
				rows(orm.queryDataSet("a", "demo_bill", "billno", anyLine, "billno", 0, 10, WithDistinctable.get())));
		// Starting at row 2 skips Q-1 and Q-2, leaving only Q-3.
		assertEquals(List.of("[Q-3]"), rows(orm.pageQueryDataSet("a", "demo_bill", "billno", OWN, "billno", 2, 5, null)));

		assertTrue(orm.exists("demo_bill", orderIds.get(0)));
		assertFalse(orm.exists("demo_bill", -1L));
		assertTrue(orm.exists("demo_bill", BY_NUMBER));
		assertFalse(orm.exists("demo_bill", new QFilter("customer.number", "=", number + "x").toArray()));

		assertEquals(3, orm.count("a", "demo_bill", BY_NUMBER));
		// The six entry lines hold five distinct materials, because bolt occurs in both Q-1 and
		// Q-3.
		assertEquals(6, orm.count("a", "demo_bill", "entryentity.material", OWN));
		assertEquals(5, orm.count("a", "demo_bill", "entryentity.material", OWN, WithDistinctable.get()));
		// The trailing 2 caps the count, so three matching bills give 2.
		assertEquals(2, orm.count("a", "demo_bill", "billno", OWN, null, 2));
		assertEquals(2, orm.count("a", "demo_bill", "billno", BY_NUMBER, null, 2));
		// Two IN lists of 1,503 strings bind more values than the huge-IN threshold: counted row by row.
		Object[] nos = Stream.concat(IntStream.range(0, 1500).mapToObj(i -> "x" + i), Stream.of(number + "-1", number + "-2", number + "-3")).toArray();
		assertEquals(2, orm.count("a", "demo_bill", "billno", new QFilter("billno", "in", nos).and("billno", "in", nos).toArray(), null, 2));
		String[] funcs = { "sum(entryentity.qty)", "count(id)" };
		for (QFilter[] filters : List.of(OWN, BY_NUMBER)) {
			// The sum is 10 + 20 + 1 + 2 + 10 + 3 = 46 over 3 bills. It is compared with compareTo
			// because the scale of the returned number may differ.
			Object[] agg = orm.aggregate("a", "demo_bill", funcs, filters);
			assertEquals(0, new BigDecimal(46).compareTo(new BigDecimal(agg[0].toString())), Arrays.toString(agg));
			assertEquals(3, ((Number) agg[1]).intValue());
		}
		// An entry filter given with the root's name still counts each bill once.
		QFilter[] rootNamedLine = new QFilter("customer_id", "=", customerId).and("demo_bill.entryentity.qty", ">", 0).toArray();
		assertEquals(3, ((Number) orm.aggregate("a", "demo_bill", new String[] { "count(id)" }, rootNamedLine)[0]).intValue());

		// Gives the field names in select order without running the query.
		RowMeta meta = orm.createRowMeta("demo_bill", "billno, customer.name, entryentity.qty");
		assertArrayEquals(new String[] { "billno", "customer.name", "entryentity.qty" }, meta.getFieldNames());
		assertEquals(List.of("[Q-1]", "[Q-2]", "[Q-3]"),
				rows(orm.queryDataSetAlone(() -> orm.queryDataSet("a", "demo_bill", "billno", OWN, "billno"))));
	}

	@Test
	void turnsDataSetsIntoPlainObjects() {
		// Skipping 1 and taking up to 5 of the three ordered rows leaves Q-2 and Q-3.
		assertEquals(List.of("Q-2", "Q-3"), values(orm.toPlainDynamicObjectCollection(ordered(), 1, 5), "billno"));
		assertEquals(List.of("Q-1", "Q-2", "Q-3"), values(orm.toPlainDynamicObjectCollection(ordered()), "billno"));
		assertEquals(List.of("Q-2"), values(orm.toPlainDynamicObjectCollection(new CachedDataSet(ordered()), 1, 1), "billno"));
		DataSet ds = ordered();
		List<Row> list = new ArrayList<>();
		ds.forEach(list::add);
		// The rows were read into a list first, so the list and the DataSet's RowMeta are passed
		// in separately; 0 and 2 take the first two.
		assertEquals(List.of("Q-1", "Q-2"), values(orm.toPlainDynamicObjectCollection(list, ds.getRowMeta(), 0, 2), "billno"));
		// The expected values show the columns fill this type's properties by position:
		// customer.number lands in "cust" and is replaced with "Q".
		DynamicObjectType dt = new DynamicObjectType("plain");
		dt.registerSimpleProperty(new DynamicSimpleProperty("no", String.class, null));
		dt.registerSimpleProperty(new DynamicSimpleProperty("cust", String.class, null));
		assertEquals(List.of("Q", "Q", "Q"), values(orm.toPlainDynamicObjectCollection(ordered(), dt), "cust"));
	}

	/**
	 * Each call runs the query again, so every conversion above gets a fresh DataSet.
	 */
	private static DataSet ordered() {
		return orm.queryDataSet("a", "demo_bill", "billno, customer.number", OWN, "billno");
	}

	@Test
	void runsOqlTextWithEitherParser() throws Exception {
		String oql = "select id, billno, entryentity.id, entryentity.qty from demo_bill where customer.number = ? and entryentity.qty > ? order by billno";
		String ds = "select top 2 billno, customer.name from demo_bill where customer_id = ? order by billno desc";
		String one = "select id, billno from demo_bill where customer_id = ? and billno like ? order by billno";
		String group = "select billno, sum(entryentity.qty) q from demo_bill where customer_id = ? group by billno"
				+ " having sum(entryentity.qty) > ? order by billno"; // the HAVING parameters come first
		String distinct = "select distinct entryentity.material from demo_bill where customer_id = ? order by entryentity.material";
		// Only Q-2 has a line sum below 5 (1 + 2 = 3), so queryOne returns it.
		String having = "select id, billno from demo_bill where customer_id = ? group by id, billno having sum(entryentity.qty) < ? order by billno";
		// The block runs once under each parser, and the two answer lists must be equal.
		List<List<String>> answers = QueryRows.withEitherParser(() -> {
			DynamicObjectCollection bills = orm.query(oql, new Object[] { number, 5 });
			List<String> answer = new ArrayList<>(values(bills, "billno"));
			answer.addAll(values(bills.get(0).getDynamicObjectCollection("entryentity"), "qty"));
			answer.addAll(rows(orm.queryDataSet("a", ds, new Object[] { customerId })));
			// The line sums are Q-1 30, Q-2 3 and Q-3 13; HAVING > 5 keeps Q-1 and Q-3.
			answer.addAll(rows(orm.queryDataSet("a", group, new Object[] { 5, customerId })));
			answer.addAll(rows(orm.queryDataSet("a", distinct, new Object[] { customerId })));
			answer.add(orm.queryOne(one, new Object[] { customerId, "%-2" }).getString("billno").replace(number, "Q"));
			answer.add(orm.queryOne(having, new Object[] { 5, customerId }).getString("billno").replace(number, "Q"));
			return answer;
		});
		assertEquals(List.of("Q-1", "Q-3", "10", "20", "[Q-3, 查询客户]", "[Q-2, 查询客户]", "[Q-1, 30]", "[Q-3, 13]",
				"[bolt]", "[nut]", "[pin]", "[screw]", "[washer]", "Q-2", "Q-2"), answers.get(0));
		assertEquals(answers.get(0), answers.get(1));
	}

	@Test
	void givesTheSqlTreeWithoutRunningIt() {
		QFilter[] filters = new QFilter("customer_id", "=", customerId).and("entryentity.qty", ">", 5).toArray();
		// Builds the SQL for a reference and an entry without running it. The root request joins
		// the entry table, and the customer name comes from a child request.
		SqlTreeNode tree = orm.getQuerySql("demo_bill", "billno, customer.name, entryentity.qty", filters, "billno", 0, 2);
		SqlRequest root = tree.getValue();
		assertEquals("SELECT A.fbillno \"billno\", C.fqty \"entryentity.qty\", A.fcustomerid \"INNER_customer\"\r\n"
				+ "FROM t_demo_bill A \r\nINNER JOIN t_demo_billentry C ON C.fid=A.fid AND (1 = ? AND C.fqty > ?)\r\n"
				+ "WHERE A.fcustomerid = ? AND 1 = ?\r\nORDER BY A.fbillno", root.getSql());
		assertEquals(Arrays.asList(1, 5, customerId, 1), Arrays.asList(root.getParams()));
		assertEquals(1, tree.getChildren().size());
		SqlRequest customer = tree.getChildren().get(0).getValue();
		assertEquals("SELECT B.fname \"customer.name\", B.fid \"INNER_id\"\r\nFROM t_demo_customer_L B\r\n"
				+ "WHERE B.FLocaleId='zh_CN'", customer.getSql());
		// The child's rows are matched back to the root through the INNER_customer column that the
		// root selects.
		assertEquals("INNER_customer", customer.getParentFK());

		SqlTreeNode oql = orm.getQuerySql("select top 2 billno from demo_bill where customer_id = ? order by billno",
				new Object[] { customerId });
		assertEquals("SELECT A.fbillno \"billno\"\r\nFROM t_demo_bill A \r\nWHERE A.fcustomerid = ?\r\nORDER BY A.fbillno",
				oql.getValue().getSql());
		// Selecting only the bill's own column needs no child request, so the tree is a single
		// leaf.
		assertTrue(oql.isLeaf());

		assertTrue(orm.isQueryInSameDB("demo_bill", "billno, customer.name, entryentity.qty", BY_NUMBER));
		// The count is 3 when the bill, entry and customer tables are joined, and 0 when only the
		// bill's own columns are read.
		assertEquals(3, orm.getMaxQueryJoinTableCount("demo_bill", "billno, customer.name, entryentity.qty", BY_NUMBER, "billno"));
		assertEquals(0, orm.getMaxQueryJoinTableCount("demo_bill", "billno", OWN, "billno"));
	}
}
