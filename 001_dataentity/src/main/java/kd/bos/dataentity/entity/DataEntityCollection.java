/*
 * An ArrayList that stamps its owner as parent on each DataEntityBase put into it. The insert and
 * replace overrides all route through setItemParent. An init counter mirrors DataEntityBase for
 * bulk loading.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 数据实体集合：记录所属父实体，加入的实体以它为父；支持批量初始化。
 */
public class DataEntityCollection<T> extends ArrayList<T> implements ISupportInitialize {

	private static final long serialVersionUID = 1546400939207451733L;
	private Object parent;
	/**
	 * Transient, so a deserialized collection is never left initializing.
	 */
	private transient int initDepth;

	public DataEntityCollection() {
	}

	public DataEntityCollection(Object parent) {
		this.parent = parent;
	}

	public Object getParent() {
		return parent;
	}

	@Override
	public void beginInit() {
		initDepth++;
	}

	@Override
	public void endInit() {
		if (initDepth > 0) {
			initDepth--;
		}
	}

	public boolean isInitializing() {
		return initDepth > 0;
	}

	/**
	 * 追加到末尾；经由 add(int, T)，子类只需重写后者
	 */
	@Override
	public boolean add(T item) {
		// Routes through add(int, T), so the parent is set however an item is appended.
		add(size(), item);
		return true;
	}

	@Override
	public void add(int index, T item) {
		super.add(index, item);
		setItemParent(item);
	}

	@Override
	public boolean addAll(Collection<? extends T> items) {
		for (T item : items) {
			add(item);
		}
		// Reports true whenever the input was non-empty, since each add succeeds.
		return !items.isEmpty();
	}

	@Override
	public T set(int index, T item) {
		T old = super.set(index, item);
		// Replacing an element also reparents the new one; the old one keeps its parent link.
		setItemParent(item);
		return old;
	}

	private void setItemParent(T item) {
		// Without a parent, items are left as they are; items that are not DataEntityBase are
		// never touched.
		if (parent != null && item instanceof DataEntityBase) {
			((DataEntityBase) item).setParent(parent);
		}
	}
}
