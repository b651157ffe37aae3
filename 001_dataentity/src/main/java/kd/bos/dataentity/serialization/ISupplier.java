/*
 * Supplies a value on demand, such as the message prefix built only when a collection row
 * comparison fails.
 */
package kd.bos.dataentity.serialization;

@FunctionalInterface
public interface ISupplier<T> {
	T get();
}
