/*
 * Checks that TypesContainer creates instances by class name, returns one shared singleton per
 * name, and reports unknown names.
 */
package kd.bos.dataentity;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.ext.ClassManagerHelper;

class TypesContainerTest {

	@Test
	void createsByNameAndReusesSingletons() {
		assertTrue(TypesContainer.createInstance("java.util.ArrayList") instanceof ArrayList);
		// The test expects the padded name to resolve to the same singleton as the plain name.
		Object single = TypesContainer.getOrRegisterSingletonInstance(" java.lang.StringBuilder ");
		assertSame(single, TypesContainer.getOrRegisterSingletonInstance("java.lang.StringBuilder"));
		assertSame(ClassManagerHelper.getSingleton("java.util.HashMap"), ClassManagerHelper.getSingleton("java.util.HashMap"));
		RuntimeException e = assertThrows(RuntimeException.class, () -> TypesContainer.createInstance("no.such.Type"));
		// The error text is expected to end with the type name followed by "not find.".
		assertTrue(e.getMessage().endsWith("no.such.Type not find."), e.getMessage());
	}
}
