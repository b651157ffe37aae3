/*
 * Exercises the dirty tracking and state flags of a dynamic bill. It covers which property sets
 * count as changes, how marking an entity as loaded from the database clears them, and how flags
 * carry over to a copy. It also checks how push and business change flags combine with the
 * from-database flag.
 */
package kd.bos.dataentity.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

class DataEntityStateTest {

	private final BillTypes types = new BillTypes();
	private final DynamicObjectType bill = types.bill;

	/**
	 * includeHasDefault is passed straight through; the second test shows it decides whether a
	 * property set to its own default value is listed.
	 */
	private List<String> dirtyNames(Object o, boolean includeHasDefault) {
		List<String> names = new ArrayList<>();
		for (IDataEntityProperty p : bill.getDirtyProperties(o, includeHasDefault)) {
			names.add(p.getName());
		}
		return names;
	}

	@Test
	void dirtyFlagsFromDatabaseAndPkSnapshots() {
		DynamicObject o = new DynamicObject(bill);
		assertFalse(bill.isDirty(o));
		o.set("billno", "B001");
		assertTrue(bill.isDirty(o));
		// Only the property actually set is dirty on a new object.
		assertEquals(List.of("billno"), dirtyNames(o, false));

		// Marking the object as loaded from the database clears its dirty state.
		bill.setFromDatabase(o);
		assertTrue(o.getDataEntityState().getFromDatabase());
		assertFalse(bill.isDirty(o));

		PkSnapshot snap = new PkSnapshot();
		snap.TableName = "t_bill";
		snap.Oids = new Object[] { 100L };
		PkSnapshotSet set = new PkSnapshotSet();
		set.Snapshots = new ArrayList<>(List.of(snap));
		bill.setPkSnapshot(o, set);
		// The snapshot set is stored as given and returned as the same object.
		assertSame(set, bill.getPkSnapshot(o));
	}

	@Test
	void onlyRealChangesOutsideInitMarkProperties() {
		DynamicObject o = new DynamicObject(bill);
		// Sets between beginInit and endInit are not recorded as changes.
		o.beginInit();
		o.set("billno", "B001");
		o.endInit();
		assertFalse(bill.isDirty(o));
		// Setting the same value again is not a change, and "A" equals the status default.
		o.set("billno", "B001");
		o.set("status", "A");
		assertFalse(bill.isDirty(o));
		// With includeHasDefault the status set to its default is still listed; without it, only
		// the real change to "B" shows up.
		assertEquals(List.of("status"), dirtyNames(o, true));
		o.set("status", "B");
		assertEquals(List.of("status"), dirtyNames(o, false));
	}

	@Test
	void stateBits() {
		DynamicObject o = new DynamicObject(bill);
		DataEntityState state = o.getDataEntityState();
		state.setDirty(true);
		// A whole-entity dirty flag makes every property report as dirty.
		assertEquals(bill.getProperties().size(), bill.getDirtyProperties(o).size());
		state.setDirty(false);
		o.set("amount", 5);
		DynamicObject copy = new DynamicObject(bill);
		// The dirty flags copied onto another instance still name amount.
		copy.getDataEntityState().setDirtyFlags(state.getDirtyFlags());
		assertEquals(List.of("amount"), dirtyNames(copy, false));

		// A push change alone makes the entity changed but not business-changed.
		state.setPushChanged(true);
		assertFalse(state.isBizChanged());
		assertTrue(state.isChanged());
		// Flagging a property's ordinal marks a business change.
		state.setBizChanged(bill.getProperty("amount").getOrdinal(), true);
		assertTrue(state.isBizChanged());
		// The from-database flag clears both the changed state and the entity dirty flag.
		state.setFromDatabase(true);
		assertFalse(state.isChanged());
		assertFalse(state.getDataEntityDirty());
		state.setDirty(true);
		// The test expects the dirty flag set on the previous line to survive this call.
		state.setFromDatabase(false, false);
		assertTrue(state.getDataEntityDirty());
	}
}
