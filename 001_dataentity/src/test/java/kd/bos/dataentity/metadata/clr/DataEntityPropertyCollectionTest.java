/*
 * Tests DataEntityPropertyCollection on a dynamic type. It covers lookup that ignores case,
 * tryGetValue through a RefObject out-parameter, and the lists filtered by property kind. It also
 * checks that a collection made as a subset of another type's properties holds them without
 * changing their parent.
 */
package kd.bos.dataentity.metadata.clr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

class DataEntityPropertyCollectionTest {

	@Test
	void dynamicPropertiesAreFoundIgnoringCaseAndFilteredByKind() {
		DynamicObjectType dt = new DynamicObjectType("bill");
		DynamicSimpleProperty billno = dt.registerSimpleProperty(new DynamicSimpleProperty("billno", String.class, null));
		dt.registerSimpleProperty(new DynamicSimpleProperty("temp", String.class, null)).setDbIgnore(true);
		dt.registerCollectionProperty(new DynamicCollectionProperty("entries", new DynamicObjectType("entry")));
		DataEntityPropertyCollection props = dt.getProperties();

		// Dynamic types match names regardless of case, so "BillNo" finds "billno".
		assertSame(billno, props.get("BillNo"));
		assertTrue(props.containsKey("BILLNO"));
		RefObject<IDataEntityProperty> found = new RefObject<>();
		// On success, tryGetValue puts the match in found.argvalue.
		assertTrue(props.tryGetValue("ENTRIES", found));
		assertEquals("entries", found.argvalue.getName());
		assertFalse(props.tryGetValue("nosuch", found));

		// With true, properties marked dbIgnore are left out: only billno remains, while false
		// also counts temp, giving 2.
		assertEquals(1, props.getSimpleProperties(true).size());
		assertEquals(2, props.getSimpleProperties(false).size());
		assertEquals(1, props.getCollectionProperties(true).size());
		// Only simple and collection properties were registered, so the complex list is empty.
		assertTrue(props.getComplexProperties(false).isEmpty());

		// a subset built from another type's properties leaves their parent alone
		DataEntityPropertyCollection subset = new DataEntityPropertyCollection(new ArrayList<>(), null, true);
		subset.add(billno);
		// The subset holds billno, but billno's parent is still dt.
		assertSame(dt, billno.getParent());
		assertSame(billno, subset.get("BILLNO"));
	}
}
