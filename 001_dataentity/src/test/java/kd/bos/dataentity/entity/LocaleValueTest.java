/*
 * Tests multilingual values in two places: the per-locale rows a type keeps under
 * DynamicObjectType.LocalePropertyName, and LocaleString's choice of text for the current
 * language. The current language lives in RequestContext, which outlives a single test, so it is
 * cleared after each one.
 */
package kd.bos.dataentity.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.lang.Lang;

class LocaleValueTest {

	private final BillTypes types = new BillTypes();

	@AfterEach
	void resetLang() {
		// Resets the language set by the tests so a later test does not read it.
		RequestContext.get().setLang(null);
	}

	@Test
	void multilingualRowsAndValues() {
		DynamicObject o = new DynamicObject(types.bill);
		assertTrue(types.bill.getProperty(DynamicObjectType.LocalePropertyName) instanceof DynamicLocaleProperty);
		LocaleDynamicObjectCollection rows = (LocaleDynamicObjectCollection) o.get(DynamicObjectType.LocalePropertyName);
		DynamicSimpleProperty name = (DynamicSimpleProperty) types.locale.getProperty("name");
		rows.setValue(name, "zh_CN", "苹果");
		rows.setValue(name, "en_US", "Apple");
		// Each locale id gets its own row, so two languages give two rows.
		assertEquals(2, rows.size());
		assertEquals("Apple", rows.getValue(name, "en_US"));
		RequestContext.get().setLang(Lang.en_US);
		assertEquals("Apple", rows.getCurrentLocaleValue(name));

		ILocaleString view = (ILocaleString) LocaleDynamicObjectCollection.createLocaleValue(rows, name);
		assertEquals("苹果", view.getItem("zh_CN"));
		view.put("zh_TW", "蘋果");
		assertEquals(3, rows.size());
		assertEquals("Apple", view.toString());

		// Setting a whole LocaleString replaces every row. Only en_US remains as a row, even
		// though the map also holds a "GLang" key.
		rows.setValue(name, LocaleString.fromMap(Map.of("en_US", "Apple2", "GLang", "x")));
		assertEquals(1, rows.size());
		assertEquals("Apple2", view.getItem("en_US"));
		assertNull(view.getItem("zh_CN"));
	}

	@Test
	void localeStringFallsBackToChinese() {
		LocaleString s = new LocaleString("zh_CN", "苹果");
		s.setItem("en_US", "Apple");
		RequestContext.get().setLang(Lang.en_US);
		assertEquals("Apple", s.toString());
		assertEquals("Apple", new LocaleString("Apple").getItem("en_US"));
		RequestContext.get().setLang(Lang.zh_TW);
		// zh_TW has no item, so toString falls back to the zh_CN text.
		assertEquals("苹果", s.toString());
		// With only an en_US item and zh_TW current, nothing is left to fall back on, so the
		// result is null.
		assertNull(new LocaleString("en_US", "Apple").toString());
		// Equality compares the items, not how the string was built.
		assertEquals(LocaleString.fromMap(Map.of("zh_CN", "苹果", "en_US", "Apple")), s);
	}
}
