/*
 * Map from each key to a list of values, with helpers to read, append or replace a single value
 * and to flatten to first entries.
 */
package kd.bos.orm.util;

import java.util.List;
import java.util.Map;

public interface MultiValueMap<K, V> extends Map<K, List<V>> {


    /**
     * 返回给定键的第一个值。
     */
    V getFirst(K key);

    /**
     * 将给定的单个值添加到给定键的值列表中。
     */
    void add(K key, V value);

    /**
     * 在给定键下设置给定的单个值。
     */
    void set(K key, V value);

    /**
     * 设置给定的值映射。
     */
    void setAll(Map<K, V> values);

    /**
     * 返回单个值映射，取每个键的值列表中的第一个条目。
     */
    Map<K, V> toSingleValueMap();
}
