/*
 * Tests DataEntitySerializer by writing a bill to JSON, parsing it back into a Map and converting
 * that Map to a DynamicObject of the same type. The round trip must keep scalar values, dates,
 * multilingual text, the referenced customer and the entry rows. It must also keep the
 * from-database flag, dirty properties and primary-key snapshots. Options can leave out
 * references, entries and entity state.
 */
package kd.bos.dataentity.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

class DataEntitySerializerTest {

	/**
	 * The three types are built once per class. The static block registers their properties before
	 * any test runs.
	 */
	private static final DynamicObjectType CUSTOMER = new DynamicObjectType("customer");
	private static final DynamicObjectType ENTRY = new DynamicObjectType("entry");
	private static final DynamicObjectType BILL = new DynamicObjectType("bill");

	static {
		pk(CUSTOMER);
		CUSTOMER.registerSimpleProperty(new DynamicSimpleProperty("number", String.class, null));
		pk(ENTRY);
		ENTRY.registerSimpleProperty(new DynamicSimpleProperty("qty", BigDecimal.class, null));
		pk(BILL);
		BILL.registerSimpleProperty(new DynamicSimpleProperty("billno", String.class, null));
		BILL.registerSimpleProperty(new DynamicSimpleProperty("date", Date.class, null));
		BILL.registerSimpleProperty(new DynamicSimpleProperty("name", ILocaleString.class, null));
		// customer_id holds the reference key separately from the customer object registered next.
		BILL.registerSimpleProperty(new DynamicSimpleProperty("customer_id", Long.class, 0L));
		BILL.registerComplexProperty(new DynamicComplexProperty("customer", "customer_id", CUSTOMER, false));
		BILL.registerCollectionProperty(new DynamicCollectionProperty("entries", ENTRY));
	}

	private static void pk(DynamicObjectType dt) {
		DynamicSimpleProperty id = new DynamicSimpleProperty("id", Long.class, 0L);
		id.setPrimaryKey(true);
		dt.registerSimpleProperty(id);
	}

	private static DynamicObject bill() {
		DynamicObject bill = new DynamicObject(BILL, 1L);
		bill.set("billno", "B-1");
		bill.set("date", new Date(1700000000123L));
		LocaleString name = new LocaleString("zh_CN", "采购单");
		name.setItem("en_US", "Purchase");
		bill.set("name", name);
		DynamicObject customer = new DynamicObject(CUSTOMER, 7L);
		customer.set("number", "C-7");
		bill.set("customer", customer);
		bill.set("customer_id", 7L);
		for (String qty : new String[] { "2.50", "1" }) {
			DynamicObject row = new DynamicObject(ENTRY, (long) qty.length());
			row.set("qty", new BigDecimal(qty));
			bill.getDynamicObjectCollection("entries").add(row);
		}
		return bill;
	}

	private static DynamicObject readBack(String json) {
		// The JSON must first become a Map, because convertMapToDataEntity builds the object from
		// a Map using BILL.
		return (DynamicObject) DataEntitySerializer.convertMapToDataEntity(BILL, SerializationUtils.fromJsonString(json, Map.class));
	}

	@Test
	void jsonRoundTrip() {
		DynamicObject back = readBack(DataEntitySerializer.serializerToString(bill()));

		assertEquals(1L, back.getPkValue());
		assertEquals("B-1", back.getString("billno"));
		// The millisecond part, 123, must survive the round trip.
		assertEquals(new Date(1700000000123L), back.getDate("date"));
		assertEquals("采购单", back.getLocaleString("name").getItem("zh_CN"));
		assertEquals("Purchase", back.getLocaleString("name").getItem("en_US"));
		assertEquals(7L, back.getLong("customer_id"));
		assertEquals("C-7", back.getDynamicObject("customer").getString("number"));
		DynamicObjectCollection rows = back.getDynamicObjectCollection("entries");
		assertEquals(2, rows.size());
		assertEquals(new BigDecimal("2.50"), rows.get(0).getBigDecimal("qty"));
		assertEquals(1L, rows.get(1).getPkValue());
		// Rows read back are linked to the new bill as their parent.
		assertSame(back, rows.get(0).getParent());
	}

	@Test
	void entityStateSurvivesTheRoundTrip() {
		DynamicObject bill = bill();
		BILL.setFromDatabase(bill, true);
		PkSnapshot snapshot = new PkSnapshot();
		snapshot.TableName = "t_bill";
		snapshot.Oids = new Object[] { 1L };
		PkSnapshotSet snapshots = new PkSnapshotSet();
		snapshots.Snapshots = new ArrayList<>(List.of(snapshot));
		BILL.setPkSnapshot(bill, snapshots);
		bill.set("billno", "B-2");

		DynamicObject back = readBack(DataEntitySerializer.serializerToString(bill));

		assertTrue(back.getDataEntityState().getFromDatabase());
		List<String> dirty = new ArrayList<>();
		for (IDataEntityProperty p : BILL.getDirtyProperties(back)) {
			dirty.add(p.getName());
		}
		assertEquals(List.of("billno"), dirty);
		PkSnapshot backSnapshot = BILL.getPkSnapshot(back).Snapshots.get(0);
		assertEquals("t_bill", backSnapshot.TableName);
		assertEquals(1L, backSnapshot.Oids[0]);
	}

	@Test
	void optionLeavesOutReferencesAndEntries() {
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		// Leaving out complex properties, collections and entity state is expected to drop the
		// customer object and the entry rows.
		option.setIncludeComplexProperty(false);
		option.setIncludeCollectionProperty(false);
		option.setIncludeDataEntityState(false);
		String json = DataEntitySerializer.serializerToString(bill(), option);
		// The JSON is expected to contain no "ref" key once references are left out.
		assertFalse(json.contains("\"ref\""));

		DynamicObject back = readBack(json);
		assertNull(back.getDynamicObject("customer"));
		assertTrue(back.getDynamicObjectCollection("entries").isEmpty());
		// customer_id is a simple property, so it is still written even though the customer object
		// is not.
		assertEquals(7L, back.getLong("customer_id"));
		assertEquals("B-1", back.getString("billno"));
	}
}
