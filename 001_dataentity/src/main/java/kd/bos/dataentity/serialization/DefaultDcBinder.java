/*
 * Binds elements to types by type name. It registers the given types and, depth first, every type
 * reachable through their complex and collection properties.
 */
package kd.bos.dataentity.serialization;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 按类型名绑定：给定的类型及其复杂属性、集合属性的类型都按 getName() 登记，同名时先登记者优先
 */
class DefaultDcBinder extends DcBinder {

	private final Map<String, IDataEntityType> types = new HashMap<>();

	DefaultDcBinder(Iterable<IDataEntityType> dts) {
		if (dts != null) {
			for (IDataEntityType dt : dts) {
				register(dt);
			}
		}
	}

	private void register(IDataEntityType dt) {
		// putIfAbsent keeps the first type registered under a name and also stops recursion on
		// cycles, because a name already present is never walked again.
		if (dt == null || types.putIfAbsent(dt.getName(), dt) != null) {
			return;
		}
		for (IDataEntityProperty p : dt.getProperties()) {
			if (p instanceof IComplexProperty) {
				register(((IComplexProperty) p).getComplexType());
			} else if (p instanceof ICollectionProperty) {
				register(((ICollectionProperty) p).getItemType());
			}
		}
	}

	@Override
	public String bindToName(IDataEntityType dt) {
		// Null still yields a valid element name, as the base class requires.
		return dt == null ? "Unknown" : dt.getName();
	}

	@Override
	public IDataEntityType bindToType(String elementName) {
		// Unregistered names give null, which the reader reports as an unknown entity type.
		return types.get(elementName);
	}
}
