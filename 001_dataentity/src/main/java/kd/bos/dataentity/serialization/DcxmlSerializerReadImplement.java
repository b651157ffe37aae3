/*
 * Reads an entity XML, full or difference, into a new or given entity, the inverse of the writer.
 * ReadElement resolves the type, creates the entity if none was given, and sends each child
 * element to the simple, complex or collection reader. Collection rows are either added, or found
 * by oid and then edited or removed. New entities that support initialization stay in begin-init
 * state until EndInitialize, so callers must call it after the last ReadElement. The option
 * setters must run before reading, and locale templates are applied after an entity's own
 * children.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.SerializationException;
import kd.bos.dataentity.exception.SerializationException.SerializationExceptionData;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;

import org.dom4j.Element;

/**
 * DcxmlSerializerWriteImplement 的逆过程：把 XML（完整或差异）读入新建或已有的实体。
 */
final class DcxmlSerializerReadImplement {

	private static final String BOS_DATAENTITY = "bos-dataentity";
	private final DcBinder _binder;
	/**
	 * When set, new collection rows skip their primary key element, so added rows keep the key
	 * value they were created with.
	 */
	private final boolean _collectionIgnorePKValue;
	private final boolean _isLocaleValueFull;
	/**
	 * Empty by default, so applyTemplates does nothing until setTemplate is called.
	 */
	private List<XMLTemplate> templates = Collections.emptyList();
	private boolean onlyLocaleValue;
	private boolean resetLocaleValueBy2052;
	/**
	 * Entities created in begin-init state, waiting for EndInitialize.
	 */
	private final List<ISupportInitialize> initializing = new ArrayList<>();

	public DcxmlSerializerReadImplement(DcBinder binder, boolean collectionIgnorePKValue, boolean isLocaleValueFull) {
		this._binder = binder;
		this._collectionIgnorePKValue = collectionIgnorePKValue;
		this._isLocaleValueFull = isLocaleValueFull;
	}

	/** 模板：实体元素的 Id（属性或子元素）在某区域模板中有同 Id 的元素时，其子元素给出该区域的多语言值 */
	public void setTemplate(List<XMLTemplate> templates) {
		this.templates = templates;
	}

	/** 只读入多语言属性，其余简单属性跳过 */
	public void setOnlyLocaleValue(boolean value) {
		this.onlyLocaleValue = value;
	}

	/** 读入的多语言文本作为 2052（zh_CN）的值，并清除其他语言 */
	public void setResetLoacaleValueBy2052(boolean value) {
		this.resetLocaleValueBy2052 = value;
	}

	public Object ReadElement(Element element, IDataEntityType dt, Object entity) {
		return readObject(element, dt, entity, false);
	}

	/** 结束读入中新建实体的批量初始化 */
	public void EndInitialize() {
		for (ISupportInitialize item : initializing) {
			item.endInit();
		}
		// Cleared so that a second call does not end the same entities again.
		initializing.clear();
	}

	private Object readObject(Element element, IDataEntityType dt, Object entity, boolean ignorePk) {
		IDataEntityType entityDt = entity == null ? null : _binder.getDataEntityType(entity);
		// A given entity's own type wins; otherwise the element name must bind to a type. An
		// unknown name is a non-ignorable error, and if the binder lets it pass, the entity comes
		// back unread (null when none was given).
		if (entityDt != null) {
			dt = entityDt;
		} else if (dt == null || !element.getName().equals(_binder.bindToName(dt))) {
			dt = _binder.bindToType(element.getName());
			if (dt == null) {
				fail(element, ResManager.loadKDString("未知的实体类型%s。", "DcxmlSerializerReadImplement_0", BOS_DATAENTITY), false);
				return entity;
			}
		}
		if (entity == null) {
			entity = dt.createInstance();
			// beginInit is called at once so that the property sets below happen in init state,
			// which DataEntityStateTest shows leaves the entity not dirty.
			if (entity instanceof ISupportInitialize) {
				((ISupportInitialize) entity).beginInit();
				initializing.add((ISupportInitialize) entity);
			}
		}
		// Primitive types have no child properties to read.
		if (dt.getFlag() == DataEntityTypeFlag.Primitive) {
			return entity;
		}
		// The primary key is skipped only for new collection rows read with
		// _collectionIgnorePKValue; otherwise pk stays null and every simple property is read.
		ISimpleProperty pk = ignorePk ? dt.getPrimaryKey() : null;
		for (Element child : element.elements()) {
			RefObject<IDataEntityProperty> ref = new RefObject<>();
			IDataEntityProperty p = dt.getProperties().tryGetValue(child.getName(), ref) ? ref.argvalue : null;
			if (p == null) {
				// An unknown child is first offered to the binder; if the binder declines, an
				// ignorable error is raised, which the default binder swallows.
				if (!_binder.readCustomXmlProperty(child, entity)) {
					fail(child, ResManager.loadKDString("实体类型中没有属性%s。", "DcxmlSerializerReadImplement_1", BOS_DATAENTITY), true);
				}
			} else if (p instanceof ISimpleProperty) {
				if (p != pk) {
					readSimpleProperty(child, (ISimpleProperty) p, entity);
				}
			} else if (p instanceof IComplexProperty) {
				readComplexProperty(child, (IComplexProperty) p, entity);
			} else if (p instanceof ICollectionProperty) {
				readCollectionProperty(child, (ICollectionProperty) p, entity);
			}
		}
		// Templates run last, so their values overwrite what the child elements set for the same
		// locale.
		applyTemplates(element, dt, entity);
		return entity;
	}

	private void readSimpleProperty(Element child, ISimpleProperty p, Object entity) {
		boolean locale = isLocale(p, entity);
		// In locale-only mode all other simple properties are left untouched.
		if (onlyLocaleValue && !locale) {
			return;
		}
		DcAction action = DcAction.fromName(child.attributeValue("action"));
		if (action == DcAction.PropertyAction_SetNull) {
			p.setValue(entity, null);
		} else if (action == DcAction.PropertyAction_Reset) {
			p.resetValue(entity);
		} else if (locale) {
			String text = child.getText();
			if (_isLocaleValueFull) {
				// Full mode reads a JSON object mapping locale to text and merges it into the
				// existing value.
				putLocaleItems(p, entity, SerializationUtils.fromJsonString(text, Map.class), false);
			} else if (resetLocaleValueBy2052) {
				// Here the text replaces every language and becomes the zh_CN item.
				putLocaleItems(p, entity, Collections.singletonMap(Lang.zh_CN.toString(), text), true);
			} else if (!text.isEmpty() || getLocaleItem(p, entity, _binder.getLCId()) != null) {
				putLocaleItems(p, entity, Collections.singletonMap(_binder.getLCId(), text), false);
			}
		} else {
			Class<?> type = p.getPropertyType();
			String text = child.getText();
			// Map and List properties hold JSON text; every other type uses the mirror of the
			// writer's toText.
			p.setValue(entity, Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type)
					? SerializationUtils.fromJsonString(text, type) : DcSerializerWrite.fromText(text, type));
		}
	}

	private static boolean isLocale(ISimpleProperty p, Object entity) {
		// A property counts as multilingual by its declared type or by the value it currently
		// holds.
		return ILocaleValue.class.isAssignableFrom(p.getPropertyType()) || p.getValue(entity) instanceof ILocaleValue;
	}

	private static Object getLocaleItem(ISimpleProperty p, Object entity, String localeId) {
		Object value = p.getValue(entity);
		return value instanceof ILocaleValue ? ((ILocaleValue<?>) value).getItem(localeId) : null;
	}

	/**
	 * Merges the items into the current locale value, clearing it first when reset is true. If
	 * there is no locale value yet, a new LocaleString holding the items is set.
	 */
	@SuppressWarnings("unchecked")
	private static void putLocaleItems(ISimpleProperty p, Object entity, Map<?, ?> items, boolean reset) {
		Object value = p.getValue(entity);
		if (value instanceof ILocaleValue) {
			ILocaleValue<Object> lv = (ILocaleValue<Object>) value;
			if (reset) {
				// The keys are copied before removal so the set is not changed while it is being
				// iterated.
				for (String key : new ArrayList<>(lv.keySet())) {
					lv.remove(key);
				}
			}
			lv.putAll((Map<String, Object>) items);
		} else {
			LocaleString ls = new LocaleString();
			ls.putAll((Map<String, String>) items);
			p.setValue(entity, ls);
		}
	}

	private void readComplexProperty(Element child, IComplexProperty p, Object entity) {
		if (DcAction.fromName(child.attributeValue("action")) == DcAction.PropertyAction_SetNull) {
			p.setValue(entity, null);
			return;
		}
		List<Element> nested = child.elements();
		if (!nested.isEmpty()) {
			Object current = p.getValue(entity);
			// The nested element is read into the current referenced entity when there is one, so
			// a difference XML edits it in place; a new object is set only when one was created.
			Object value = readObject(nested.get(0), p.getComplexType(), current, false);
			if (value != current) {
				p.setValue(entity, value);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void readCollectionProperty(Element child, ICollectionProperty p, Object entity) {
		Object value = p.getValue(entity);
		if (DcAction.fromName(child.attributeValue("action")) == DcAction.PropertyAction_SetNull) {
			// setnull empties an existing list in place rather than replacing it, so anyone
			// holding the list sees it cleared.
			if (value instanceof List) {
				((List<?>) value).clear();
			} else {
				p.setValue(entity, null);
			}
			return;
		}
		List<Object> list = (List<Object>) value;
		// A missing list is created and set before any rows are added.
		if (list == null) {
			list = new ArrayList<>();
			p.setValue(entity, list);
		}
		for (Element item : child.elements()) {
			DcAction action = DcAction.fromName(item.attributeValue("action"));
			// Rows without an action are new, as in a full XML.
			if (action == null || action == DcAction.ListAction_Add) {
				list.add(readObject(item, p.getItemType(), null, _collectionIgnorePKValue));
				continue;
			}
			Object found = findByPk(_binder, list, p.getItemType(), item.attributeValue("oid"));
			if (found == null) {
				// An edit or remove that names a missing oid is an ignorable error, and the row is
				// skipped.
				fail(item, ResManager.loadKDString("集合中没有主键为%s的行。", "DcxmlSerializerReadImplement_2", BOS_DATAENTITY), true);
			} else if (action == DcAction.ListAction_Edit) {
				readObject(item, p.getItemType(), found, false);
			} else if (action == DcAction.ListAction_Remove) {
				list.remove(found);
			}
		}
	}

	/**
	 * Matches on the text form of each row's primary key, so oid "2" finds a Long 2. Rows without
	 * a binder type fall back to itemDt's key, and a null list finds nothing.
	 */
	static Object findByPk(DcBinder binder, List<?> list, IDataEntityType itemDt, String oid) {
		for (Object item : list == null ? Collections.emptyList() : list) {
			IDataEntityType dt = binder.getDataEntityType(item);
			ISimpleProperty pk = (dt == null ? itemDt : dt).getPrimaryKey();
			Object v = pk == null ? null : pk.getValue(item);
			if (v != null && DcSerializerWrite.toText(v).equals(oid)) {
				return item;
			}
		}
		return null;
	}

	private void applyTemplates(Element element, IDataEntityType dt, Object entity) {
		// The Id may be an attribute or a child element; without one, no template applies.
		String id = element.attributeValue("Id");
		if (id == null) {
			id = element.elementText("Id");
		}
		if (StringUtils.isEmpty(id)) {
			return;
		}
		for (XMLTemplate template : templates) {
			Element style = template.getStyles().get(id);
			// Each template stands for one locale. Every child of the matching style element that
			// names a multilingual simple property adds that locale's text for it.
			for (Element pe : style == null ? Collections.<Element>emptyList() : style.elements()) {
				RefObject<IDataEntityProperty> ref = new RefObject<>();
				if (dt.getProperties().tryGetValue(pe.getName(), ref) && ref.argvalue instanceof ISimpleProperty
						&& isLocale((ISimpleProperty) ref.argvalue, entity)) {
					putLocaleItems((ISimpleProperty) ref.argvalue, entity,
							Collections.singletonMap(template.getLocaleId(), pe.getText()), false);
				}
			}
		}
	}

	private void fail(Element element, String message, boolean canIgnore) {
		SerializationExceptionData data = new SerializationExceptionData();
		data.setOnReading(true);
		data.setCanIgnore(canIgnore);
		// The element's path locates the failure, and the message's %s is filled with the element
		// name.
		data.setElementName(element.getPath());
		_binder.throwException(new SerializationException("Deserialize", String.format(message, element.getName()), data));
	}
}
