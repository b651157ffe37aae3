/*
 * Tests how DynamicObject reads and writes values by property name. It covers dotted paths into
 * referenced objects, indexed paths into entry rows, typed getters that convert stored values,
 * errors for unknown names, and how an entry collection records removed rows. Each test gets a
 * fresh BillTypes fixture from its own instance field, so tests share no object state.
 */
package kd.bos.dataentity.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.exception.ORMDesignException;

class DynamicObjectTest {

	private final BillTypes types = new BillTypes();

	@Test
	void createReadAndWriteObjectsWithEntries() {
		DynamicObject o = (DynamicObject) types.bill.createInstance();
		o.set("billno", "B001");
		o.set("amount", "12.50");
		o.set("title", new LocaleString("zh_CN", "采购单"));
		DynamicObject m = new DynamicObject(types.material, 7L);
		m.set("number", "M-7");
		o.set("material", m);
		DynamicObjectCollection rows = o.getDynamicObjectCollection("entry");
		rows.add(new DynamicObject(rows.getDynamicObjectType()));
		o.set("entry[0].qty", 3);

		assertEquals("B001", o.getString("billno"));
		assertEquals(new BigDecimal("12.50"), o.getBigDecimal("amount"));
		// status is never set. The expected "A" must come from the property's default in the
		// fixture.
		assertEquals("A", o.get("status"));
		assertEquals("采购单", o.getLocaleString("title").getItem("zh_CN"));
		assertEquals(7L, o.getDynamicObject("material").getLong("id"));
		assertEquals("M-7", o.getString("material.number"));
		assertEquals(3, o.get("entry[0].qty"));
		assertEquals(3, rows.get(0).getInt("qty"));
		assertSame(o, rows.get(0).getParent());
		assertSame(rows, o.get("entry"));
		// The two-argument constructor sets the primary key, which getPkValue reads back.
		assertEquals(100L, new DynamicObject(types.bill, 100L).getPkValue());
	}

	@Test
	void unknownPropertyIsAnError() {
		DynamicObject o = new DynamicObject(types.bill);
		assertThrows(ORMDesignException.class, () -> o.get("nosuch"));
		assertThrows(ORMDesignException.class, () -> o.set("nosuch", 1));
		assertFalse(o.containsProperty("nosuch"));
		// A non-numeric row index fails with IllegalArgumentException, not ORMDesignException,
		// because the property name itself is known.
		assertThrows(IllegalArgumentException.class, () -> o.get("entry[x].qty"));
	}

	@Test
	void typedGettersConvertValues() {
		DynamicObject o = new DynamicObject(types.bill);
		// An unset amount reads as zero by default. Passing true makes the getter return null
		// instead.
		assertEquals(BigDecimal.ZERO, o.getBigDecimal("amount"));
		assertNull(o.getBigDecimal("amount", true));
		assertNull(o.getString("billno"));
		o.set("billno", "12");
		assertEquals(12, o.getInt("billno"));
		assertEquals(12L, o.getLong("billno"));
		assertEquals(new BigDecimal("12"), o.getBigDecimal("billno"));
		o.set("billno", "1");
		assertTrue(o.getBoolean("billno"));
		o.set("billno", " ");
		// Blank text converts to 0 for numbers and to false for booleans.
		assertEquals(0, o.getInt("billno"));
		assertFalse(o.getBoolean("billno"));
		// material_id holds epoch milliseconds here. getDate turns 86400000 into that Date, and
		// getString gives its decimal text.
		o.set("material_id", 86400000L);
		assertEquals(new Date(86400000L), o.getDate("material_id"));
		assertEquals("86400000", o.getString("material_id"));
		o.set("billno", "x");
		assertEquals("x", o.getLocaleString("billno").toString());
		// "x" still reads as a LocaleString, but numeric conversion of it throws.
		assertThrows(NumberFormatException.class, () -> o.getInt("billno"));
	}

	@Test
	void entryRowsKeepParentAndRecordRemovals() {
		DynamicObject o = types.sample();
		DynamicObjectCollection rows = o.getDynamicObjectCollection("entry");
		assertSame(types.bill, rows.getRootEntityType());
		DynamicObject first = rows.get(0);
		// A removal outside initialization is recorded, so the removed row shows up in
		// getDeleteRows.
		rows.remove(first);
		assertEquals(1, rows.size());
		assertEquals(1, rows.getDeleteRows().size());
		assertSame(first, rows.getDeleteRows().get(0));

		// Removals between beginInit and endInit are not recorded, so the count stays at 1.
		rows.beginInit();
		rows.remove(0);
		rows.endInit();
		assertEquals(1, rows.getDeleteRows().size());

		rows.add(new DynamicObject(types.entry, 5L));
		// After the init-time removal, only row 5 is left. clear records it, which gives 1 + 1 = 2
		// deleted rows.
		rows.clear();
		assertEquals(2, rows.getDeleteRows().size());
	}
}
