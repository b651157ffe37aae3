/*
 * Implements Map<String, T> over two parallel arrays, keys and values, in insertion order, with
 * size counting the used slots. put scans for the key and either overwrites the value in place or
 * appends it, growing both arrays by one slot when they are full. remove rebuilds both arrays
 * without the slot. entrySet, keySet and values hand out snapshot objects, not live views. equals
 * and hashCode are built from the entries, so their results do not depend on insertion order.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.lang.Lang;
import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class LocaleValue<T> implements ILocaleValue<T>, Map<String, T>, Serializable {

    private static final long serialVersionUID = -5762053770234218309L;

    /**
     * Starting length of both arrays, and the minimum length removeByIndex keeps them at.
     */
    private static int langCapacity = 3;
    private String[] keys = new String[langCapacity];
    private T[] values = (T[])new Object[langCapacity];
    /**
     * Number of used slots; keys and values always have the same length, which is at least size.
     */
    private int size = 0;

    public LocaleValue() {
    }

    /**
     * 构造方法
     * 
     * @param localeId
     * @param value
     */
    public LocaleValue(String localeId, T value) {
        this();
        this.setItem(localeId, value);
    }

    /**
     * 构造方法，使用当前的区域标识
     * 
     * @param value
     */
    public LocaleValue(T value) {
        this();
        String localeId = Lang.get().toString();
        this.setItem(localeId, value);
    }

    /**
     * 获取区域ID对应的本地化值
     */
    @KSMethod
    public T getItem(String lcid) {
        return this.get(lcid);
    }

    /**
     * 设置区域ID对应的本地化值
     * 
     * @param localeId
     * @param value
     */
    @KSMethod
    public final void setItem(String localeId, T value) {
        this.put(localeId, value);
    }

    @KSMethod
    public boolean equals(Object obj) {
        if (obj instanceof LocaleValue) {
            LocaleValue<T> objValue = (LocaleValue<T>)obj;
            // Each side's entries are checked against the other side, so a key present on only one
            // side with a non-null value makes the objects unequal.
            for (Map.Entry<String, T> v : this.entrySet()) {
                if (v.getValue() == null && objValue.getItem(v.getKey()) != null) {
                    return false;
                }
                if (v.getValue() != null && !v.getValue().equals(objValue.getItem(v.getKey()))) {
                    return false;
                }
            }
            for (Map.Entry<String, T> v : objValue.entrySet()) {
                if (v.getValue() == null && this.getItem(v.getKey()) != null) {
                    return false;
                }
                if (v.getValue() != null && !v.getValue().equals(this.getItem(v.getKey()))) {
                    return false;
                }
            }
            if (objValue.toString().length() != this.toString().length()) {
                return false;
            }
            return true;
        }
        return false;
    }

    public int hashCode() {
        // XOR does not depend on order, so two maps with the same entries in different insertion
        // orders hash the same.
        int hashcode = Integer.MIN_VALUE;
        for (Map.Entry<String, T> item : this.entrySet()) {
            hashcode = hashcode ^ item.getKey().hashCode()
                ^ ((item.getValue() == null) ? 0 : item.getValue().hashCode());
        }
        return hashcode;
    }

    @KSMethod
    public T getDefaultItem() {
        return this.get(Lang.get().toString());
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public boolean containsKey(Object key) {
        // Linear scan over the used slots only; a null key matches a null stored key.
        for (int i =0;i <size; i++) {
            if(keys[i] != null && keys[i].equals(key)) {
                return true;
            }else if (keys[i] == null && key == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsValue(Object value) {
        for (int i =0;i <size; i++) {
            if(values[i] != null && values[i].equals(value)) {
                return true;
            }else if (values[i] == null && value == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public T get(Object key) {
        for (int i =0; i<size; i++) {
            if (keys[i] == null || keys[i].equals(key)) {
                return values[i];
            }
        }
        return null;
    }

    @Override
    public T put(String key, T value) {
        return putVal(key, value);
    }

    final T putVal(String key, T value) {
        int i = 0;
        // On a match the value is replaced in place and the key's position stays the same.
        for (i = 0; i < size; i++) {
            if (keys[i].equals(key)) {
                values[i] = value;
                return value;
            }
        }
        //扩展大小
        size++;
        // Growth is one slot at a time: with 3 keys stored, a fourth distinct key makes size 4,
        // both arrays are copied to length 4, and the key goes into slot 3, since i ended at the
        // old size.
        if (size > keys.length) {
            values = Arrays.copyOf(values, size);
            keys = Arrays.copyOf(keys, size);
        }
        keys[i] = key;
        values[i] = value;
        // Returns the value just stored, whether the key was new or replaced.
        return value;
    }

    @SuppressWarnings("unchecked")
	@Override
    public T remove(Object key) {
        for (int i=0; i<size; i++) {
            if(keys[i]!=null && keys[i].equals(key)) {

                T value = values[i];

                //删除
                values = removeByIndex(values, i);
                keys = removeByIndex(keys, i);
                //重置长度
                size--;
                return value;
            }
        }

        return null;
    }

	/**
	 * 移除数组对应的index下标的值
	 * @param oldArr
	 * @param index
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private <A> A[] removeByIndex(A[] oldArr, int index) {
		// The list is sized to the whole array, including unused slots, so the index refers to the
		// same slot as in the array.
		List<A> list = new ArrayList<>(oldArr.length);
		for(A i : oldArr) {
			list.add(i);
		}

		list.remove(index);

		// Keeps the array at least langCapacity long. With length 3, removing slot 1 leaves 2
		// elements, a null is added, and the result has length 3 again; with length 5, the result
		// has length 4 and no padding.
		if(list.size() < langCapacity) {
			list.add(null);
		}
		// The new array keeps the old array's component type, so a String[] stays String[].
		return list.toArray((A[])Array.newInstance(oldArr.getClass().getComponentType(), list.size()));
	}

    @Override
    public void putAll(Map<? extends String, ? extends T> m) {
        for (Map.Entry<? extends String, ? extends T> entry : m.entrySet()) {
            this.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clear() {
        // Only used slots are nulled; the arrays keep their current length.
        for (int i=0; i<size; i++) {
            values[i] = null;
            keys[i] = null;
        }

        size = 0;
    }

    @Override
    public Set<String> keySet() {
        // The set is a copy, so changing it does not change this map.
        Set<String> set = new HashSet<>(size);
        for (int i=0;i<size;i++) {
            set.add(keys[i]);
        }

        return set;
    }

    @Override
    public Collection<T> values() {
        Collection<T> cv = new ArrayList<>(size);
        for (int i=0; i<size; i++) {
            cv.add(values[i]);
        }
        return cv;
    }

    @Override
    public Set<Map.Entry<String, T>> entrySet() {
        // A new view is built on each call; it reads the live arrays through the enclosing
        // instance.
        return this.new EntrySet();
    }

    /**
     * Holds its own copy of the key and value references; setValue changes only this node, not the
     * map.
     */
    static class EntryNode<T> implements Map.Entry<String, T> {
        final String key;
        T value;

        public EntryNode(String key, T value) {
            this.key = key;
            this.value = value;
        }

        public final String getKey() {
            return key;
        }

        public final T getValue() {
            return value;
        }

        public final T setValue(T newValue) {
            T oldValue = value;
            value = newValue;
            return oldValue;
        }
    }

    final class EntryIterator implements Iterator<Map.Entry<String, T>> {
        int expectedModCount;
        int index;
        EntryIterator() {
            // Uses size as the modification count, so only changes to size are detected.
            expectedModCount = size;
            index = 0;
        }
        public final boolean hasNext() {
            return index != size;
        }
        public final Map.Entry<String, T> next() {
            // Throws when an entry was added or removed after the iterator was created.
            if (size != expectedModCount)
                throw new ConcurrentModificationException();
            int i = index;
            if (i >= size)
                throw new NoSuchElementException();

            index = i + 1;
            // Builds a new node for each step from the slot just passed.
            return new EntryNode<T>(keys[index - 1], values[index - 1]);
        }
    }

    final class EntrySet extends AbstractSet<Map.Entry<String, T>> {
        public final int size() {
            return size;
        }

        public final void clear() {
            LocaleValue.this.clear();
        }

        public final Iterator<Map.Entry<String, T>> iterator() {
            return new EntryIterator();
        }

        public final boolean contains(Object o) {
            if (!(o instanceof Map.Entry))
                return false;
            Map.Entry<?, ?> e = (Map.Entry<?, ?>)o;
            Object key = e.getKey();
            return contains(key);
        }

        public final boolean remove(Object o) {
            if (o instanceof Map.Entry) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>)o;
                Object key = e.getKey();
                return remove(key);
            }
            return false;
        }

        public final void forEach(Consumer<? super Map.Entry<String, T>> action) {
            if (action == null)
                throw new NullPointerException();
            if (size > 0) {
                int mc = size;
                // Reads the live arrays directly and creates a fresh node for each used slot.
                for (int i=0; i<size; i++) {
                    action.accept(new EntryNode<T>(keys[i], values[i]));
                }
            }
        }
    }

}
