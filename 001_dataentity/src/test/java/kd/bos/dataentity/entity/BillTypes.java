/*
 * Builds a small typed model for tests. It has a bill with a primary key, simple values, a
 * multilingual title, a material reference tied to material_id, and an entry collection. Each
 * instance builds its own type objects, and sample() returns a populated bill to work on.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A bill type for the model tests: simple, multilingual, reference (material) and entry properties,
 * plus the "_L" locale rows with a multilingual "name".
 */
public final class BillTypes {

	public final DynamicObjectType material = new DynamicObjectType("material");
	public final DynamicObjectType entry = new DynamicObjectType("entry");
	public final DynamicObjectType bill = new DynamicObjectType("bill");
	public final DynamicObjectType locale;

	public BillTypes() {
		pk(material);
		material.registerSimpleProperty(new DynamicSimpleProperty("number", String.class, null));
		pk(entry);
		entry.registerSimpleProperty(new DynamicSimpleProperty("qty", Integer.class, 0));
		pk(bill);
		// Matches the table name that DataEntityStateTest puts in its PK snapshot.
		bill.setAlias("t_bill");
		bill.registerSimpleProperty(new DynamicSimpleProperty("billno", String.class, null));
		bill.registerSimpleProperty(new DynamicSimpleProperty("amount", BigDecimal.class, null));
		// Default "A" lets DataEntityStateTest set status to its own default value.
		bill.registerSimpleProperty(new DynamicSimpleProperty("status", String.class, "A"));
		bill.registerSimpleProperty(new DynamicSimpleProperty("title", LocaleString.class, null));
		bill.registerSimpleProperty(new DynamicSimpleProperty("material_id", Long.class, 0L));
		bill.registerComplexProperty(new DynamicComplexProperty("material", "material_id", material, false));
		bill.registerCollectionProperty(new DynamicCollectionProperty("entry", entry));
		// The locale type holds the multilingual columns; name is registered on it, not on the
		// bill itself.
		locale = bill.getOrCreateLocaleType();
		locale.registerSimpleProperty(new DynamicSimpleProperty("name", String.class, null));
	}

	private static void pk(DynamicObjectType dt) {
		// Every type gets a Long id with default 0 marked as primary key; this is the key the XML
		// readers match against oid, and they treat 0 as empty.
		DynamicSimpleProperty id = new DynamicSimpleProperty("id", Long.class, 0L);
		id.setPrimaryKey(true);
		dt.registerSimpleProperty(id);
	}

	/** A bill with billno B001, material 7 and entry rows of qty 1 and 2. */
	public DynamicObject sample() {
		DynamicObject o = new DynamicObject(bill, 100L);
		o.set("billno", "B001");
		DynamicObject m = new DynamicObject(material, 7L);
		m.set("number", "M-7");
		o.set("material", m);
		o.set("material_id", 7L);
		for (int i = 1; i <= 2; i++) {
			DynamicObject row = new DynamicObject(entry, (long) i);
			row.set("qty", i);
			o.getDynamicObjectCollection("entry").add(row);
		}
		return o;
	}
}
