package kd.bos.dataentity;

/**
 * A function of one argument.
 */
@FunctionalInterface
public interface IFunction<T, R> {
	/**
	 * One abstract method, so a lambda can implement it.
	 */
	R apply(T t);
}
