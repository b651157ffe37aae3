/*
 * Tests DcxmlSerializer in two modes. Given no base, it writes full XML. Given a base object, it
 * writes only the differences, marking rows as edited or removed and fields as set to null or
 * reset. The diff can be described as text, and reading it onto the base changes the base in place
 * to match the changed copy. Malformed XML fails with an OrmException carrying a code.
 */
package kd.bos.dataentity.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

class DcxmlSerializerTest {

	private static final DynamicObjectType BILL = new DynamicObjectType("bill");
	private static final DynamicObjectType GROUP = new DynamicObjectType("group");
	private static final DynamicObjectType ENTRY = new DynamicObjectType("entry");

	static {
		pk(GROUP);
		GROUP.registerSimpleProperty(new DynamicSimpleProperty("number", String.class, null));
		pk(ENTRY);
		ENTRY.registerSimpleProperty(new DynamicSimpleProperty("qty", BigDecimal.class, null));
		pk(BILL);
		BILL.registerSimpleProperty(new DynamicSimpleProperty("name", LocaleString.class, null));
		BILL.registerSimpleProperty(new DynamicSimpleProperty("note", String.class, null));
		BILL.registerSimpleProperty(new DynamicSimpleProperty("amount", BigDecimal.class, BigDecimal.ZERO));
		BILL.registerComplexProperty(new DynamicComplexProperty("group", "group_id", GROUP, false));
		BILL.registerCollectionProperty(new DynamicCollectionProperty("entries", ENTRY));
	}

	private static void pk(DynamicObjectType dt) {
		DynamicSimpleProperty id = new DynamicSimpleProperty("id", Long.class, null);
		id.setPrimaryKey(true);
		dt.registerSimpleProperty(id);
	}

	private static DcxmlSerializer serializer() {
		// The serializer is given BILL as the one type it knows. With locale values set to full,
		// each language of a multilingual value is written.
		DcxmlSerializer ser = new DcxmlSerializer(Collections.<IDataEntityType>singletonList(BILL));
		ser.setLocaleValueFull(true);
		return ser;
	}

	private static DynamicObject bill() {
		DynamicObject bill = new DynamicObject(BILL);
		bill.set("id", 1L);
		LocaleString name = new LocaleString("zh_CN", "订单");
		name.setItem("en_US", "Order");
		bill.set("name", name);
		bill.set("note", "a < b & c\n  second line");
		bill.set("amount", new BigDecimal("12.50"));
		DynamicObject group = new DynamicObject(GROUP);
		group.set("id", 7L);
		group.set("number", "G7");
		bill.set("group", group);
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("entries");
		for (long i = 11; i <= 12; i++) {
			DynamicObject row = new DynamicObject(ENTRY);
			row.set("id", i);
			row.set("qty", BigDecimal.valueOf(i));
			rows.add(row);
		}
		return bill;
	}

	@Test
	void fullXmlReadsBackEqual() {
		DcxmlSerializer ser = serializer();
		DynamicObject bill = bill();
		String xml = ser.serializeToString(bill, null);
		DynamicObject back = (DynamicObject) ser.deserializeFromString(xml, null);

		// Serializing the read-back object gives the same text, so the round trip loses nothing
		// the XML shows.
		assertEquals(xml, ser.serializeToString(back, null));
		assertEquals("Order", back.getLocaleString("name").getItem("en_US"));
		assertEquals("a < b & c\n  second line", back.get("note"));
		assertEquals("G7", back.getDynamicObject("group").get("number"));
		assertEquals(2, back.getDynamicObjectCollection("entries").size());
		// compareTo ignores scale, so the check passes even if the read-back qty has a different
		// scale from valueOf(12).
		assertEquals(0, new BigDecimal("12").compareTo((BigDecimal) back.getDynamicObjectCollection("entries").get(1).get("qty")));
	}

	@Test
	void diffReadOntoBaseGivesChangedCopy() {
		DcxmlSerializer ser = serializer();
		DynamicObject base = bill();
		// The round trip gives a separate copy, so the edits below leave base as it was.
		DynamicObject changed = (DynamicObject) ser.deserializeFromString(ser.serializeToString(base, null), null);
		changed.getLocaleString("name").put("en_US", "Purchase order");
		DynamicObjectCollection rows = changed.getDynamicObjectCollection("entries");
		rows.get(0).set("qty", new BigDecimal("99"));
		rows.remove(1);
		DynamicObject added = new DynamicObject(ENTRY);
		added.set("id", 13L);
		added.set("qty", BigDecimal.ONE);
		rows.add(added);

		String diff = ser.serializeToString(changed, base);
		// Row 11 changed its qty, so it is written as an edit. Row 12 is gone, so it is written as
		// a removal.
		assertTrue(diff.contains("action=\"edit\" oid=\"11\"") && diff.contains("action=\"remove\" oid=\"12\""), diff);
		String desc = ser.getDiffDesc(diff, base, null);
		// The description names row 11's qty change from 11 to 99 and mentions the removed row 12.
		assertTrue(desc.contains("entry[11].qty: 11 -> 99") && desc.contains("entry[12]"), desc);

		// Reading the diff with base as the target changes base itself, and the full XML of both
		// then matches.
		ser.deserializeFromString(diff, base);
		assertEquals(ser.serializeToString(changed, null), ser.serializeToString(base, null));
	}

	@Test
	void setNullResetAndMalformedXml() {
		DcxmlSerializer ser = serializer();
		DynamicObject base = bill();
		DynamicObject changed = bill();
		changed.set("note", null);
		changed.set("group", null);
		// ZERO is the default for amount, so the diff marks it "reset" rather than writing a
		// value. The null note is marked "setnull".
		changed.set("amount", BigDecimal.ZERO);

		String diff = ser.serializeToString(changed, base);
		assertTrue(diff.contains("<note action=\"setnull\"/>") && diff.contains("<amount action=\"reset\"/>"), diff);
		ser.deserializeFromString(diff, base);
		assertNull(base.get("note"));
		assertNull(base.get("group"));
		assertEquals(BigDecimal.ZERO, base.get("amount"));

		// id is never closed, so parsing fails. The error carries the code
		// "Deserialize.DocumentException".
		OrmException e = assertThrows(OrmException.class, () -> ser.deserializeFromString("<bill><id>1</bill>", null));
		assertEquals("Deserialize.DocumentException", e.getCode());
	}
}
