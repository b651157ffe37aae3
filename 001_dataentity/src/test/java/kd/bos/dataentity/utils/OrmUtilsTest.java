/*
 * Exercises OrmUtils and DataEntityReferenceList on the bill graph that BillTypes builds. The
 * tests cover a walk that reports each property path with its object count, deep clones under two
 * flag settings, list synchronisation through DefaultSyncFunction callbacks, and lookup of
 * references by oid. Each test takes a fresh sample from the shared fixture, so edits made in one
 * test never reach another.
 */
package kd.bos.dataentity.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.DefaultSyncFunction;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.BillTypes;
import kd.bos.dataentity.entity.DataEntityReference;
import kd.bos.dataentity.entity.DataEntityReferenceList;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class OrmUtilsTest {

	private final BillTypes types = new BillTypes();

	@Test
	void walkCloneAndSyncAGraph() {
		DynamicObject o = types.sample();
		List<String> visits = new ArrayList<>();
		// The walker reports the root under an empty path, then the material reference, then the
		// entry collection, each with the number of objects found there: one root, one material,
		// two entry rows.
		OrmUtils.DataEntityWalker(List.of(o), types.bill,
				e -> visits.add(e.getPropertyStock().getPropertyPath() + ":" + e.getCount()), false);
		assertEquals(List.of(":1", "material:1", "entry:2"), visits);

		// With these flags the copy gets new objects with zeroed keys for the bill and its rows.
		// It keeps the field values and the referenced material with its key 7, and it is marked
		// dirty.
		DynamicObject copy = (DynamicObject) OrmUtils.clone(o, false, true);
		DynamicObjectCollection rows = copy.getDynamicObjectCollection("entry");
		assertEquals(0L, copy.getPkValue());
		assertEquals("B001", copy.getString("billno"));
		assertEquals(2, rows.size());
		assertNotSame(o.get("entry[0]"), rows.get(0));
		assertSame(copy, rows.get(0).getParent());
		assertEquals(0L, rows.get(1).getPkValue());
		assertEquals(2, rows.get(1).getInt("qty"));
		assertEquals(7L, copy.getDynamicObject("material").getPkValue());
		assertTrue(types.bill.isDirty(copy));
		// Writing into the copy's row leaves the source row's qty at 1, so the two graphs share no
		// rows.
		copy.set("entry[0].qty", 9);
		assertEquals(1, o.get("entry[0].qty"));

		List<String> target = new ArrayList<>(Arrays.asList("b", "c", "d"));
		// Worked case: source a,b against target b,c,d keeps b, removes c and d, and appends a
		// created as "A", giving b,A.
		OrmUtils.sync(List.of("a", "b"), target, new DefaultSyncFunction<String, String>() {
			@Override
			public String create(String s) {
				return s.toUpperCase();
			}
		}, false);
		assertEquals(List.of("b", "A"), target);
	}

	@Test
	void cloneKeepsStateWhenKeysAreKept() {
		DynamicObject o = types.sample();
		types.bill.setFromDatabase(o);
		o.set("billno", "B002");
		// The source is cloned after billno changed on a stored object; the copy keeps key 100,
		// the from-database flag and the same dirty properties.
		DynamicObject copy = (DynamicObject) OrmUtils.clone(o, types.bill, true, false);
		assertEquals(100L, copy.getPkValue());
		assertTrue(copy.getDataEntityState().getFromDatabase());
		assertEquals(types.bill.getDirtyProperties(o), types.bill.getDirtyProperties(copy));
	}

	@Test
	void syncCallsBackInOrder() {
		List<String> calls = new ArrayList<>();
		List<String> target = new ArrayList<>(Arrays.asList("x", "b", "y"));
		OrmUtils.sync(List.of("a", "b", "c"), target, new DefaultSyncFunction<String, String>() {
			@Override
			public void update(String s, String t) {
				calls.add("update " + s);
			}

			@Override
			public String create(String s) {
				return "c".equals(s) ? null : s;
			}

			@Override
			public void remove(List<String> col, String t, int index) {
				calls.add("remove " + index);
				super.remove(col, t, index);
			}
		}, true);
		// Matching items are updated first. Target-only items are removed from the highest index
		// down (y at 2, then x at 0). The new item a is created and then updated, while c is
		// dropped because create gave null.
		assertEquals(List.of("update b", "remove 2", "remove 0", "update a"), calls);
		assertEquals(List.of("b", "a"), target);
	}

	@Test
	void referenceListIndexesByOid() {
		DataEntityReferenceList refs = new DataEntityReferenceList(types.material);
		DataEntityReference one = refs.addId(1L);
		refs.addId(2L);
		// Adding an oid that is already in the list returns its existing reference instead of a
		// second one.
		assertSame(one, refs.addId(1L));
		one.setDataEntity(new DynamicObject(types.material, 1L));
		assertArrayEquals(new Object[] { 2L }, refs.GetNotLoadedOids());
		RefObject<DataEntityReference> found = new RefObject<>();
		assertTrue(refs.TryGet(2L, found));
		refs.remove(found.argvalue);
		assertFalse(refs.TryGet(2L, found));
		assertEquals(1, refs.size());
	}
}
