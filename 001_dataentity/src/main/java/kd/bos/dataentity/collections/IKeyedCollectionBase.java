package kd.bos.dataentity.collections;

/**
 * Key lookup contract: test for a key and fetch its value.
 */
public interface IKeyedCollectionBase  <K, V>
{
	boolean containsKey(K key);

	V get(K key);
}
