/*
 * Keeps a list whose elements belong to one owner at a time, recording each owner in a static map
 * shared by all instances. Inserting methods call Validate, which claims an unowned element or
 * throws if another owner holds it. set, remove and clear release the elements they replace or
 * remove. Deserialization registers the elements again, because static state is not serialized.
 */
package kd.bos.dataentity.collections;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;

public  class CollectionWithParent  <T> extends  ArrayList<T>
{
	private static final long serialVersionUID = 4358379658400395378L;

	public CollectionWithParent()
	{
		// Without an explicit owner, the collection itself is the owner recorded for its elements.
		this._parent = this;
	}

	public CollectionWithParent( List<T> list) {
			this(list, null);
	}

	public CollectionWithParent(List<T> list, Object parent)
	{
		super(list);
		this._parent = parent != null ? parent : this;
		if (list != null)
		for ( T tempVar : list)
		{
			// The elements are already in the list here, so a duplicate is caught: the first copy
			// claims ownership, and the second finds the same owner with index -1 not equal to
			// indexOf, which throws.
			Validate(-1, tempVar);
		}
	}

	public  void add(int index, T item) throws ArrayIndexOutOfBoundsException
	{
		Validate(-1, item);
		super.add(index, item);
	}

	public  T set(int index ,T item) 
	{
		Validate(index, item);
		T oldItem = get(index);
		super.set(index, item);
		ResetParent(oldItem);
                
		return oldItem;
	}

	public  T remove(int index)
	{
		T oldItem = get(index);
		super.remove(index);
		ResetParent(oldItem);
		return oldItem;
	}

	public  void clear() 
	{
		for ( T tempVar : this)
		{
			ResetParent(tempVar);
		}
		super.clear();
	}

	private Object _parent;

	/* 记录每个元素所属的父对象 */
	private static final Map<Object, Object> _itemParents = new HashMap<>();

	public static synchronized Object GetItemParent(Object item)
	{
		return _itemParents.get(item);
	}

	private static synchronized void SetItemParent(Object item, Object parent)
	{
		if (item == null)
		{
			return;
		}
		if (parent == null)
		{
			_itemParents.remove(item);
		}
		else
		{
			_itemParents.put(item, parent);
		}
	}

	/**
	 * Runs under the class lock, so reading the owner and conditionally writing it happen as one
	 * step; the previous owner is returned either way.
	 */
	private static synchronized Object CompareExchangeParent(Object item, Object value, Object comparand)
	{
		Object currentParent = GetItemParent(item);
		if (comparand == currentParent)
		{
			SetItemParent(item, value);
		}
		return currentParent;
	}

	private static void ResetParent(Object item)
	{
		SetItemParent(item, null);
	}

	/* 校验元素未属于其他集合，且未重复添加到当前集合 */
	private void Validate(int index, T value)
	{
		if (value == null)
		{
			throw new IllegalArgumentException("value");
		}

		final Object valueParent = CompareExchangeParent(value, _parent, null);
		if (valueParent != null)
		{
			if (_parent == valueParent)
			{
				// For set, index is the target slot, so putting an element back at its own
				// position passes; for add, index is -1, so any element already in the list fails.
				if (index != indexOf(value))
				{
					throw new OrmException("??????", ResManager.loadKDString("要添加的对象已经添加到当前集合","CollectionWithParent_1","bos-dataentity", new Object[0]));
				}
			}
			else
			{
				throw new OrmException("??????", ResManager.loadKDString("添加的元素已经存在于例外一个集合。","CollectionWithParent_0","bos-dataentity", new Object[0]));
			}
		}
	}

	private void readObject(ObjectInputStream in)
	{
		try {
			in.defaultReadObject();
		}catch (ClassNotFoundException e) {
			throw new OrmException("CollectionWithParent.readObject.ClassNotFoundException", e.getMessage(),e);
		}catch (IOException e) {
			throw new OrmException("CollectionWithParent.readObject.IOException" ,e.getMessage(), e);
		}
		// Ownership is rebuilt here from the deserialized _parent, since the static map was not
		// part of the stream.
		for ( T item : this)
		{
			SetItemParent(item, _parent);
		}
	}
}
