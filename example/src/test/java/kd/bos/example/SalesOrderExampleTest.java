/*
 * Runs main with System.out redirected into a buffer and compares everything printed with the
 * expected lines. Generated ids are first replaced by #, so the test does not depend on their
 * values.
 */
package kd.bos.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SalesOrderExampleTest {

	/** The start: what the example prints, its ids left out. */
	@Test
	void savesQueriesLoadsCountsAndDeletesOrders() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, UTF_8));
		try {
			SalesOrderExample.main(new String[0]);
		} finally {
			// Restored in finally, so a failing main does not leave System.out pointing at the
			// buffer.
			System.setOut(out);
		}
		// %s takes the customer name: the query result carries only zh_CN, while the loaded bill
		// carries both languages.
		String lines = "{billno=SO-1, customer={id=#, name=%s, number=C#}, customer_id=#, entryentity=[{id=#, material=bolt,"
				+ " qty=10.0000, seq=1}, {id=#, material=nut, qty=20.0000, seq=2}], id=#}";
		// The regex turns digits after id=, number=C, "deleted ", "orders: [" and ", " into #; for
		// example "saved orders: [5, 6]" becomes "saved orders: [#, #]".
		assertEquals(String.join("\n", "saved orders: [#, #]", "queried: [" + String.format(lines, "{zh_CN=示例客户}") + "]",
				"loaded: " + String.format(lines, "{en_US=Demo customer, zh_CN=示例客户}"), "count: 2", "deleted #: true, count now: 1", ""),
				printed.toString(UTF_8).replaceAll("(id=|number=C|deleted |orders: \\[|, )\\d+", "$1#"));
	}
}
