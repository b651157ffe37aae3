// Stand-in for the metadata layer's multilingual text property: its value is a live view of the entity's locale rows (property multilanguagetext, table <alias>_L), each row holding the same-named column for one language.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MuliLangTextProp extends DynamicSimpleProperty {
	private static final long serialVersionUID = 1L;

	public MuliLangTextProp(String name) {
		super(name, ILocaleString.class, null);
	}

	/** The same-named property of the locale rows, or null where the entity has none. */
	private DynamicSimpleProperty localeProperty(DynamicObject obj) {
		DynamicCollectionProperty locale = obj.getDynamicObjectType().getLocaleProperty();
		return locale == null ? null
				: (DynamicSimpleProperty) locale.getDynamicCollectionItemPropertyType().getProperty(getName());
	}

	private static LocaleDynamicObjectCollection rows(DynamicObject obj) {
		return (LocaleDynamicObjectCollection) obj.get(DynamicObjectType.LocalePropertyName);
	}

	@Override
	public Object getDTValueFast(DynamicObject obj) {
		DynamicSimpleProperty p = localeProperty(obj);
		return p == null ? super.getDTValueFast(obj) : LocaleDynamicObjectCollection.createLocaleValue(rows(obj), p);
	}

	/** A multilingual value sets every language it holds; a plain text sets the current language. */
	@Override
	protected void setValuePrivate(DynamicObject obj, Object value) {
		DynamicSimpleProperty p = localeProperty(obj);
		if (p == null) {
			super.setValuePrivate(obj, value);
		} else if (value instanceof ILocaleString) {
			rows(obj).setValue(p, (ILocaleString) value);
		} else {
			rows(obj).setCurrentLocaleValue(p, value);
		}
	}
}
