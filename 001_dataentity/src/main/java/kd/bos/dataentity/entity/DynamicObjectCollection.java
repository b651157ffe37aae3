/*
 * Entry rows of one entity. The parent comes from the base class. Removals made outside
 * initialization are kept, so a later step can tell deleted rows from rows that never existed.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 动态实体集合（分录行）：元素类型为集合属性的项类型，父为拥有该分录的实体。
 * 初始化之外移除的行记入 getDeleteRows。
 */
public class DynamicObjectCollection extends DataEntityCollection<DynamicObject> {

	private static final long serialVersionUID = -4563046612315307452L;
	private DynamicObjectType dynamicItemPropertyType;
	/**
	 * Created on first use, so collections that never delete allocate no list.
	 */
	private List<DynamicObject> deleteRows;

	public DynamicObjectCollection() {
	}

	/**
	 * @param dynamicItemPropertyType 行的实体类型
	 * @param parent 所属父实体，查询结果为 null
	 */
	public DynamicObjectCollection(DynamicObjectType dynamicItemPropertyType, Object parent) {
		super(parent);
		this.dynamicItemPropertyType = dynamicItemPropertyType;
	}

	public DynamicObjectCollection(DynamicObjectType dynamicItemPropertyType, Object parent, List<DynamicObject> list) {
		this(dynamicItemPropertyType, parent);
		if (list != null) {
			// Goes through add, so each row gets this collection's parent.
			addAll(list);
		}
	}

	public DynamicObjectType getDynamicObjectType() {
		return dynamicItemPropertyType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return dynamicItemPropertyType;
	}

	/**
	 * 行类型沿父类型向上的最顶层类型（单据头）
	 */
	public IDataEntityType getRootEntityType() {
		// Follows getParent until the top. Example: sub-entry type, then entry type, then header
		// type, giving the header. A null row type gives null.
		IDataEntityType dt = dynamicItemPropertyType;
		while (dt != null && dt.getParent() != null) {
			dt = dt.getParent();
		}
		return dt;
	}

	/**
	 * 已移除的行
	 */
	public List<DynamicObject> getDeleteRows() {
		if (deleteRows == null) {
			deleteRows = new ArrayList<>();
		}
		return deleteRows;
	}

	@Override
	public DynamicObject remove(int index) {
		DynamicObject row = super.remove(index);
		// Rows removed while initializing, such as while loading, are not counted as deletions.
		if (!isInitializing()) {
			getDeleteRows().add(row);
		}
		return row;
	}

	@Override
	public boolean remove(Object o) {
		// indexOf uses equals, so the first equal row is removed, not necessarily the same
		// instance.
		int index = indexOf(o);
		if (index < 0) {
			return false;
		}
		// Delegates to remove(int), so the deletion is recorded in one place.
		remove(index);
		return true;
	}

	@Override
	public void clear() {
		// Must run before the base clear, or there would be no rows left to record.
		recordClearAction();
		super.clear();
	}

	/**
	 * 清空前记下被清除的行
	 */
	protected void recordClearAction() {
		if (!isInitializing()) {
			getDeleteRows().addAll(this);
		}
	}
}
