/*
 * Checks that IN and NOT IN lists above 2000 values go through a temporary PK table, and that the
 * answers match a plain IN. The temp table is dropped afterwards and a list over the maximum size
 * is rejected. The SQL is seen through recordSql, which puts a handler on the PostgreSQL driver's
 * logger and collects the query text of each Parse message.
 */
package kd.bos.orm.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** an IN list longer than the threshold (2000) goes through a PK temp table. */
class HugeInQueryTest {

	/** Both the PK temp-table service and its older API (db.pktemptable.newversion=false). */
	@ParameterizedTest
	@ValueSource(strings = { "true", "false" })
	void hugeInListJoinsATempTableAndGivesTheRowsOfThePlainIn(String newVersion) throws Exception {
		TwoRoutes.setUp();
		System.setProperty("db.pktemptable.newversion", newVersion);
		// Item ids 1 to 2500 are stored, numbered N1 to N2500.
		TwoRoutes.fill(TwoRoutes.route, "t_j14_item (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50))",
				LongStream.rangeClosed(1, 2500).mapToObj(i -> TwoRoutes.row(i, "N" + i)).toArray(Object[][]::new));
		// 401 to 2600 gives 2200 values, of which 401 to 2500 (2100 values) exist.
		Object[] ids = LongStream.rangeClosed(401, 2600).boxed().toArray(); // 2200 values, 2100 of them stored
		List<String> sql = new ArrayList<>();
		List<String> numbers;
		try (AutoCloseable log = recordSql(sql);
				DataSet ds = ORM.create().queryDataSet("j14", "j14_item", "id, number",
						new QFilter("id", "in", ids).and("number", "!=", "N500").toArray(), "id")) {
			numbers = TwoRoutes.column(ds, "number");
		} finally {
			// The property is cleared even if the query throws, so later tests use the default.
			System.clearProperty("db.pktemptable.newversion");
		}
		// 2100 matches minus N500 gives 2099 rows, from N401 to N2500 at index 2098.
		assertEquals(2099, numbers.size());
		assertEquals(List.of("N401", "N402"), numbers.subList(0, 2));
		assertEquals("N2500", numbers.get(2098));
		assertFalse(numbers.contains("N500"));

		// The temp table's name is the third word of its CREATE TABLE statement.
		String table = sql.stream().filter(s -> s.startsWith("CREATE TABLE tmp_pk")).findFirst().orElseThrow().split(" ")[2];
		assertTrue(sql.stream().anyMatch(s -> s.toLowerCase().contains("inner join " + table)), sql::toString);
		assertTrue(sql.contains("DROP TABLE IF EXISTS " + table));
		// pg_tables no longer lists the table, so it really was dropped.
		boolean left = DB.query(TwoRoutes.route, "SELECT 1 FROM pg_tables WHERE tablename = ?",
				new Object[] { table }, rs -> rs.next());
		assertFalse(left);
	}

	@Test
	void hugeNotInAndHugeInUnderOrGoThroughATempTableSubQuery() throws Exception {
		TwoRoutes.setUp();
		// -2100 to 2 gives 2103 values, and the only stored item ids among them are 1 and 2 (those
		// of O1 and O2).
		Object[] ids = LongStream.rangeClosed(-2100, 2).boxed().toArray(); // 2103 values, 1 and 2 stored
		List<String> sql = new ArrayList<>();
		try (AutoCloseable log = recordSql(sql)) {
			assertEquals(List.of("O3", "O4"), ExistsAndCrossRouteQueryTest.billNos(new QFilter("item.id", "not in", ids)));
			assertEquals(List.of("O1", "O2", "O4"), ExistsAndCrossRouteQueryTest.billNos(
					new QFilter("item.id", "in", ids).or(new QFilter("billno", "=", "O4"))));
		}
		// Each of the two queries uses one temp-table sub-query, and each such table is dropped.
		assertEquals(2, sql.stream().filter(s -> s.matches("(?s).*IN \\(SELECT FID FROM tmp_pk.*")).count(), sql::toString);
		assertEquals(2, sql.stream().filter(s -> s.startsWith("DROP TABLE IF EXISTS tmp_pk")).count());
	}

	@Test
	void anInListOverTheMaximumSizeIsRejected() throws Exception {
		TwoRoutes.setUp();
		// 500001 is one over the 500000 limit.
		Object[] ids = LongStream.rangeClosed(1, 500_001).boxed().toArray(); // orm.opt.in.maxsize: 500000
		assertThrows(IllegalArgumentException.class, () -> ExistsAndCrossRouteQueryTest.billNos(new QFilter("item.id", "in", ids)));
	}

	/** Notes the SQL text the JDBC driver sends until closed. */
	static AutoCloseable recordSql(List<String> sql) {
		Logger driver = Logger.getLogger("org.postgresql");
		// The old level is kept so that closing can restore it.
		Level level = driver.getLevel();
		Handler h = new Handler() {
			@Override
			public void publish(LogRecord r) {
				String m = r.getMessage();
				// The SQL sits between query=" and ",oids= and the +7 skips the 7 characters of
				// query=".
				if (m.startsWith(" FE=> Parse(")) {
					sql.add(m.substring(m.indexOf("query=\"") + 7, m.lastIndexOf("\",oids=")));
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		h.setLevel(Level.ALL);
		// FINEST is needed for the driver to log its Parse messages.
		driver.setLevel(Level.FINEST);
		driver.addHandler(h);
		// Closing removes the handler and restores the level, so the logging stops after the try
		// block.
		return () -> {
			driver.removeHandler(h);
			driver.setLevel(level);
		};
	}
}
