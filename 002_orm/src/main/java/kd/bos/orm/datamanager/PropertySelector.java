/*
 * Leaf selector for a simple property: it ends a path and maps to the property's database column.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.database.SimplePropertyMap;

public final class PropertySelector extends PathSelector {
	public PropertySelector(SimplePropertyMap sp)
	{
		setProperty(sp);
	}

	@Override
	public boolean getIsLastNode()
	{
		return true;
	}
	
	public SimplePropertyMap getProperty() {
		return privateProperty;
	}

	private void setProperty(SimplePropertyMap value) {
		privateProperty = value;
	}

	private SimplePropertyMap privateProperty;

	@Override
	public Object getMaping()
	{
		return getProperty().getDbColumn();
	}

	@Override
	protected boolean tryGetItemCore(String itemName, RefObject<PathSelector> subPathSelector) {
		throw new OrmException("PropertySelector.TryGetItemCore", "NotSupportedException");
	}
}
