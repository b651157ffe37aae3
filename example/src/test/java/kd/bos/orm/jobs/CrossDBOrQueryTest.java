/*
 * Checks that an OR filter whose parts touch entities in another database still selects the right
 * bills. It compares the bill numbers that billNos returns with fixed lists, after TwoRoutes sets
 * up both databases once for the class.
 */
package kd.bos.orm.jobs;

import static kd.bos.orm.jobs.ExistsAndCrossRouteQueryTest.billNos;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;

/** an OR filter over entities in two databases (orm.enable.crossdbor, on by default). */
class CrossDBOrQueryTest {
	@BeforeAll
	static void setUp() {
		TwoRoutes.setUp();
	}

	@Test
	void orPartsInAnotherDatabaseBecomeInListsOfIds() {
		assertEquals(List.of("O1", "O2", "O3"),
				billNos(new QFilter("item.number", "=", "B").or(new QFilter("group.number", "in", new Object[] { "X", "Z" }))));
	}

	@Test
	void anOrPartMatchingNoRowThereMatchesNothing() {
		// An OR part that matches no row adds nothing, so each result equals what the other part
		// selects alone.
		assertEquals(List.of("O2"), billNos(new QFilter("item.number", "=", "B").or(new QFilter("group.number", "=", "none"))));
		assertEquals(List.of("O4"), billNos(new QFilter("billno", "=", "O4").or(new QFilter("group.kind", "=", "none"))));
	}
}
