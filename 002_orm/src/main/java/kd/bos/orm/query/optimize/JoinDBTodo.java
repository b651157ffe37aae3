package kd.bos.orm.query.optimize;

/**
 * Marks the places where queries are joined or merged by database; it does nothing.
 */
public final class JoinDBTodo {

	private JoinDBTodo() {
	}

	/**
	 * Empty on purpose. Calls to it only mark a place in the code.
	 */
	public static void test() {
	}
}
