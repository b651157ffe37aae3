/*
 * Pairs an ArrayList with a key map, so elements can be found by the key that subclasses derive
 * through getItemKey. Each mutating override updates both the list and the map. The map is
 * transient, so it is rebuilt from the list after deserialization or on resetMap. In
 * case-insensitive mode, which is the default, string keys match regardless of case.
 */
package kd.bos.dataentity.collections;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.exception.OrmException;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

@KSObject
public abstract class KeyedCollectionBase  <K, V> extends ArrayList<V> implements IKeyedCollectionBase<K, V>, Serializable
{
	private static final long serialVersionUID = -2580045900500551520L;
	/**
	 * Holds one element per key; when two elements share a key, get returns the one that was put
	 * last.
	 */
	private transient Map<K, V> dict;
	private boolean caseInsensitive = true;

	/* 集合初始化 */
	public KeyedCollectionBase()
	{
		this(true);
	}

	public KeyedCollectionBase(boolean caseInsensitive)
	{
		this.caseInsensitive = caseInsensitive;
		createMap();
	}

	/* 集合初始化 */
	protected KeyedCollectionBase(List<V> list, boolean caseInsensitive)
	{
		super(list);
		this.caseInsensitive = caseInsensitive;
		createMap();
	}

	public  V set(int index,V element)
	{
		V old = super.set(index,element);
		// The old element's key is removed before the new one is put, so replacing an element with
		// another of the same key leaves that key mapped to the new element.
		dict.remove(getItemKey(old));
		dict.put(getItemKey(element),element);
		return old;
	}

	public  boolean add( V item)
	{
		dict.put(getItemKey(item),item);
		return super.add(item);
	}

	public void add(int index, V element)
	{
		dict.put(getItemKey(element),element);
		super.add(index,element);
	}

	public V remove(int index) {
		V element = super.remove(index);
		dict.remove(getItemKey(element));
		return element;
	}

	public boolean remove(Object element) {
		boolean flag = super.remove(element);
		if(flag){
			// The key is removed only when the list actually held the element.
			dict.remove(getItemKey((V)element));
		}
		return flag;
	}

	public  void clear()
	{
		super.clear();
		dict.clear();
	}

	public boolean addAll(Collection<? extends V> c)
	{
		for ( V item : c)
		{
			dict.put(getItemKey(item), item);
		}
		return super.addAll(c);
	}

	public boolean addAll(int index,Collection<? extends V> c){
		for ( V item : c)
		{
			dict.put(getItemKey(item), item);
		}
		return super.addAll(index,c);
	}

	/**
	 * Reads the key from each element again, so the map reflects the keys the elements have now.
	 */
	public void resetMap(){
		createMap();
	}

	private void createMap()
	{
		if (caseInsensitive)
		{
			dict = new CaseInsensitiveMap();
		}
		else
		{
			dict = new HashMap<>();
		}

		for (V local : this) {
			K itemKey = getItemKey(local);
			// Elements whose key is null are left out of the map during a rebuild.
			if(itemKey!=null){
				dict.put(itemKey, local);
			}
		}
	}

	protected abstract K getItemKey( V item);


	@KSMethod
	public boolean containsKey(K key)
	{
		return dict.containsKey(key);
	}

	public V get(K key)
	{
		return dict.get(key);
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

		createMap();
	}
}
