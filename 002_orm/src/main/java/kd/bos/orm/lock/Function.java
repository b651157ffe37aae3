/*
 * Functional interface whose single method takes varargs and returns a T.
 */
package kd.bos.orm.lock;

@FunctionalInterface
public interface Function<T> {
	T call(Object ... args);
}
