/*
 * Finds elements by key with a linear scan instead of a map, calling GetKeyForItem on each
 * element, and inherits the single-owner checks of CollectionWithParent. The index of the last hit
 * is cached, so it is checked first on the next lookup.
 */
package kd.bos.dataentity.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.RefObject;

public abstract class LazyKeyedCollection  <TKey, TValue> extends CollectionWithParent<TValue> implements Serializable
{
	/**
	 * Transient, so it starts at 0 after deserialization; RangeCheck guards against it pointing
	 * past the end after removals.
	 */
	private transient int _lastIndex;

	public LazyKeyedCollection()
	{
		this(new ArrayList<TValue>(), null);
	}

	public LazyKeyedCollection(List<TValue> list, Object parent)
	{
		super(list, parent);
	}

	protected abstract TKey GetKeyForItem( TValue item);

	/* 按键查找元素位置，优先检查上次命中的位置 */
	public final int IndexOf(TKey key)
	{
		// With a non-empty list, a null key throws NullPointerException here, because equals is
		// called on the key.
		if (RangeCheck(_lastIndex) && key.equals(GetKeyForItem(get(_lastIndex))))
		{
			return _lastIndex;
		}
		for (int i = 0; i < size(); i++)
		{
			TValue item = get(i);
			if (key.equals(GetKeyForItem(item)))
			{
				_lastIndex = i;
				return i;
			}
		}
		return -1;
	}

	private boolean RangeCheck(int index)
	{
		if (index >= 0 && size() > index)
		{
			return true;
		}
		return false;
	}

	/**
	 * Missing keys raise ArrayIndexOutOfBoundsException, so getItem, setItem and removeItem throw
	 * on a miss while TryGetValue returns false.
	 */
	private int CheckName(TKey key) throws ArrayIndexOutOfBoundsException
	{
		// Uses the IndexOf(TKey) key search above, which compares the key to each element's key.
		int index = IndexOf(key);

		if (index < 0)
		{
			throw new ArrayIndexOutOfBoundsException("key");
		}

		return index;
	}

	public final  boolean containsKey(TKey key)
	{
		// Uses IndexOf(TKey) as well, so it is true when an element's key equals the key.
		return IndexOf(key) >= 0;
	}

	public final  void removeItem(TKey key)
	{
		int index = CheckName(key);
		remove(index);
	}

	public final TValue getItem(TKey key)
	{
		int index = CheckName(key);
		return get(index);
	}

	public final void setItem(TKey key, TValue value)
	{
		int index = CheckName(key);
		set(index, value);
	}

	public final boolean TryGetValue(TKey key, RefObject<TValue> value)
	{
		int index = IndexOf(key);

		if (index >= 0)
		{
			value.argvalue=get(index);
			return true;
		}

		// The holder is cleared on a miss, so it never keeps a value from an earlier call.
		value.argvalue=null;
		return false;
	}
}
