/*
 * Checks queries on j14_order whose item and group lookups are stored on different routes, set up
 * once by TwoRoutes.setUp. It covers exists and not-exists filters, filters combined with and/or,
 * joinSQL, joining in memory, top/start limits and ordering across routes. It also checks that
 * routes sharing one database join in SQL. From the expected results, O1 to O4 have items A, B, C,
 * C and groups X, Y, X, Y, and the groups of O1 and O3 are of kind G1.
 */
package kd.bos.orm.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** exists sub-queries in the same and in another database; select fields across two routes. */
class ExistsAndCrossRouteQueryTest {
	@BeforeAll
	static void setUp() {
		TwoRoutes.setUp();
	}

	@Test
	void existsAndNotExistsOnTheSameAndOnAnotherDatabase() {
		// Items A and B belong to O1 and O2, so exists gives those and not-exists gives O3 and O4.
		assertEquals(List.of("O1", "O2"), billNos(QFilter.exists("item", new QFilter("number", "in", new Object[] { "A", "B" }))));
		assertEquals(List.of("O3", "O4"), billNos(QFilter.notExists("item", new QFilter("number", "in", new Object[] { "A", "B" }))));
		assertEquals(List.of("O1", "O3"), billNos(QFilter.exists("group", new QFilter("kind", "=", "G1"))));
		assertEquals(List.of("O2", "O4"), billNos(QFilter.notExists("group", new QFilter("kind", "=", "G1"))));
	}

	@Test
	void existsNestedBesideOtherFilters() {
		// G1 gives O1 and O3, and "!= O1" removes O1, which leaves O3.
		assertEquals(List.of("O3"), billNos(new QFilter("billno", "!=", "O1").and(QFilter.exists("group", new QFilter("kind", "=", "G1")))));
		// O2 or a G1 group gives O1, O2 and O3.
		assertEquals(List.of("O1", "O2", "O3"), billNos(new QFilter("billno", "=", "O2").or(QFilter.exists("group", new QFilter("kind", "=", "G1")))));
		// Not O2, no item A or B (O3, O4) and no G1 group (O2, O4) leave only O4.
		assertEquals(List.of("O4"), billNos(new QFilter("billno", "!=", "O2")
				.and(QFilter.notExists("item", new QFilter("number", "in", new Object[] { "A", "B" })))
				.and(QFilter.notExists("group", new QFilter("kind", "=", "G1")))));
	}

	@Test
	void aFilterOnAnotherRouteAndedWithARootFilterRunsInTheOtherDatabase() {
		assertEquals(List.of("O3"), billNos(new QFilter("billno", "!=", "O1").and(new QFilter("group.kind", "=", "G1"))));
	}

	@Test
	void aChildQueriedApartKeepsItsFilter() {
		ORM orm = ORM.create();
		// With joining in the same database turned off, the item is queried on its own, and the
		// "!= C" filter must still drop O3 and O4.
		orm.optimization().setJoinInSameDatabase(false);
		try (DataSet ds = orm.queryDataSet("j14", "j14_order", "billno, item.number", new QFilter("item.number", "!=", "C").toArray(), "billno")) {
			assertEquals(List.of("O1", "O2"), TwoRoutes.column(ds, "billno"));
		}
	}

	@Test
	void joinSqlOnAChildNamedWithoutTheRoot() {
		// The joinSQL names the child by "item" alone, and its INNER JOIN keeps only items that
		// are not C.
		try (DataSet ds = ORM.create().queryDataSet("j14", "j14_order", "billno, item.number",
				QFilter.joinSQL("item", "INNER JOIN t_j14_item x ON x.fid = item.fid AND x.fnumber != 'C'", null).toArray(), "billno")) {
			assertEquals(List.of("A", "B"), TwoRoutes.column(ds, "item.number"));
		}
	}

	@Test
	void selectFieldsOnTwoRoutesAreJoinedInMemory() {
		// O2 is filtered out, and the remaining rows are joined with values from both routes.
		assertEquals("[O1|A|X, O3|C|X, O4|C|Y]", Jobs.rows(ORM.create().queryDataSet("j14", "j14_order", "billno, item.number, group.number",
				new QFilter("billno", "!=", "O2").toArray(), "billno")));
		assertFalse(ORM.create().isQueryInSameDB("j14_order", "billno, item.number, group.number", null));
	}

	@Test
	void topOverRoutesCountsTheJoinedRows() {
		// In descending billno order, a takes the top 2 (O4, O3). b takes the first of the G1 rows
		// O3 and O1, which is O3. c starts at 1 and takes 1, which gives O1.
		try (DataSet a = ORM.create().queryDataSet("j14", "j14_order", "billno, group.number", null, "billno desc", 2);
				DataSet b = ORM.create().queryDataSet("j14", "j14_order", "billno, group.number",
						new QFilter("group.kind", "=", "G1").toArray(), "billno desc", 1);
				DataSet c = ORM.create().queryDataSet("j14", "j14_order", "billno, group.number",
						new QFilter("group.kind", "=", "G1").toArray(), "billno desc", 1, 1)) {
			assertEquals(List.of("O4", "O3"), TwoRoutes.column(a, "billno"));
			assertEquals(List.of("O3"), TwoRoutes.column(b, "billno"));
			assertEquals(List.of("O1"), TwoRoutes.column(c, "billno"));
		}
	}

	@Test
	void anOrderOnAnotherRouteSortsTheJoinedRowsBeforeTheTopCut() {
		// Ordering by group then billno gives X: O1, O3 and then Y: O2, O4.
		assertEquals(List.of("O1", "O3", "O2", "O4"), ORM.create().query("j14_order", "id, billno", null, "group.number, billno")
				.stream().map(o -> ((DynamicObject) o).getString("billno")).toList());
		// Groups in descending order give O2, O4, O1, O3, and the top 2 are O2 and O4. In
		// ascending order, starting at 1 and taking 2 gives O3 and O2.
		try (DataSet a = ORM.create().queryDataSet("j14", "j14_order", "billno", null, "group.number desc, billno", 2);
				DataSet b = ORM.create().queryDataSet("j14", "j14_order", "billno", null, "group.number, billno", 1, 2)) {
			assertEquals(List.of("O2", "O4"), TwoRoutes.column(a, "billno"));
			assertEquals(List.of("O3", "O2"), TwoRoutes.column(b, "billno"));
		}
	}

	@Test
	void routesOnOneDatabaseJoinInSql() throws Exception {
		List<String> sql = new ArrayList<>();
		try (AutoCloseable l = HugeInQueryTest.recordSql(sql)) {
			assertEquals("[O1|A|X, O2|B|Y, O3|C|X, O4|C|Y]",
					Jobs.rows(ORM.create().queryDataSet("j14", "j14_order", "billno, item2.number, group.number", null, "billno")));
		}
		// item2 lives on a route in the same database, so the join shows up as a LEFT JOIN in the
		// SQL sent.
		assertTrue(sql.stream().anyMatch(s -> s.contains("LEFT JOIN t_j14_item C ON C.fid=A.fitemid")), sql::toString);
	}

	/**
	 * Returns the billnos of j14_order rows that match the filter, sorted by billno. Other tests
	 * in this package use it too.
	 */
	static List<String> billNos(QFilter filter) {
		return ORM.create().query("j14_order", "id, billno", filter.toArray(), "billno").stream()
				.map(o -> ((DynamicObject) o).getString("billno")).toList();
	}
}
