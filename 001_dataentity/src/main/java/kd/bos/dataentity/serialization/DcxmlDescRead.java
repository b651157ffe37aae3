/*
 * Walks a difference XML alongside the base entity it applies to and builds a readable change log
 * in a StringBuilder, without changing any entity. ReadElement recurses through complex properties
 * and collection rows, and matches edited or removed rows to base rows by oid. When a plugin is
 * given, it receives each element, property change and row removal and writes the text itself;
 * otherwise one default line per change is appended. getDesc returns everything appended so far,
 * so one instance accumulates text across calls.
 */
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.args.EditElementArgs;
import kd.bos.dataentity.serialization.args.EditPropertyArgs;
import kd.bos.dataentity.serialization.args.RemoveElementArgs;

import org.dom4j.Element;

/**
 * 对照基准实体读差异 XML，生成差异描述；有插件时由插件写描述，否则每处变化写一行默认描述
 */
final class DcxmlDescRead {

	private static final String BOS_DATAENTITY = "bos-dataentity";
	private final DcBinder _binder;
	private final IDcDescReadPlugin plugin;
	private final StringBuilder desc = new StringBuilder();

	public DcxmlDescRead(DcBinder binder, IDcDescReadPlugin plugin) {
		this._binder = binder;
		this.plugin = plugin;
	}

	public String getDesc() {
		return desc.toString();
	}

	public void ReadElement(Element element, IDataEntityType dt, Object baseEntity) {
		IDataEntityType baseDt = baseEntity == null ? null : _binder.getDataEntityType(baseEntity);
		// The base entity's own type wins over the passed type; otherwise the element name picks
		// the type when the passed type does not bind to that name.
		if (baseDt != null) {
			dt = baseDt;
		} else if (dt == null || !element.getName().equals(_binder.bindToName(dt))) {
			dt = _binder.bindToType(element.getName());
		}
		EditElementArgs ea = new EditElementArgs(desc, element, dt, baseEntity);
		if (plugin != null) {
			plugin.editElement(ea);
		} else if (baseEntity == null) {
			// Without a plugin only new elements, those with no base entity, get a heading line;
			// edited elements are described by their property lines.
			desc.append(String.format(ResManager.loadKDString("新增%s", "DcxmlDescRead_0", BOS_DATAENTITY), element.getName())).append('\n');
		}
		// Read back after the plugin, which may replace the type or the base entity; a null type
		// skips all child elements.
		dt = ea.getDataEntityType();
		Object base = ea.getBaseEntity();
		if (dt == null) {
			return;
		}
		String oid = element.attributeValue("oid");
		// Row elements carry their key in oid, so a path reads like entry[2].
		String path = oid == null ? element.getName() : element.getName() + "[" + oid + "]";
		for (Element child : element.elements()) {
			RefObject<IDataEntityProperty> ref = new RefObject<>();
			// Children that match no property are skipped silently, unlike
			// DcxmlSerializerReadImplement, which reports them.
			if (!dt.getProperties().tryGetValue(child.getName(), ref)) {
				continue;
			}
			IDataEntityProperty p = ref.argvalue;
			DcAction action = DcAction.fromName(child.attributeValue("action"));
			// A collection element with its own action, such as setnull, is described as a single
			// property change; without an action, each row is visited.
			if (p instanceof ICollectionProperty && action == null) {
				ICollectionProperty cp = (ICollectionProperty) p;
				List<?> list = base == null ? null : (List<?>) p.getValue(base);
				for (Element item : child.elements()) {
					DcAction itemAction = DcAction.fromName(item.attributeValue("action"));
					// Rows with no action or the add action have no base row, so they are
					// described as new. Edit and remove look the row up by oid in the base list.
					Object found = itemAction == null || itemAction == DcAction.ListAction_Add ? null
							: DcxmlSerializerReadImplement.findByPk(_binder, list, cp.getItemType(), item.attributeValue("oid"));
					if (itemAction != DcAction.ListAction_Remove) {
						ReadElement(item, cp.getItemType(), found);
					} else if (plugin != null) {
						plugin.removeElement(new RemoveElementArgs(desc, cp, base, found));
					} else {
						desc.append(String.format(ResManager.loadKDString("删除%1$s[%2$s]", "DcxmlDescRead_1", BOS_DATAENTITY),
								item.getName(), item.attributeValue("oid"))).append('\n');
					}
				}
			} else if (p instanceof IComplexProperty && action == null && !child.elements().isEmpty()) {
				// Only the first nested element describes the referenced entity.
				ReadElement(child.elements().get(0), ((IComplexProperty) p).getComplexType(), base == null ? null : p.getValue(base));
			} else if (plugin != null) {
				plugin.editProperty(new EditPropertyArgs(desc, p, child, base));
			} else {
				// For a plain value the new text is the element text, and an action's name
				// replaces it. An element with no oid gives a line such as bill.billno: B001 ->
				// B002.
				String newText = action == null ? child.getText() : action.getActionName();
				desc.append(path).append('.').append(p.getName()).append(": ").append(oldText(p, base)).append(" -> ")
						.append(newText).append('\n');
			}
		}
	}

	private String oldText(IDataEntityProperty p, Object base) {
		Object value = base == null ? null : p.getValue(base);
		if (value instanceof ILocaleValue) {
			value = ((ILocaleValue<?>) value).getItem(_binder.getLCId());
		}
		// The old text uses the same conversion as writing, and only the binder's locale for
		// multilingual values; null becomes an empty string.
		return value == null ? "" : DcSerializerWrite.toText(value);
	}
}
