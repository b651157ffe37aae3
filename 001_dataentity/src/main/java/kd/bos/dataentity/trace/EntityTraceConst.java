/*
 * Key names for the per-span maps that EntityTraceSpanImpl.getCallStack puts into the call-stack
 * list.
 */
package kd.bos.dataentity.trace;

/**
 * 调用栈条目的键名
 * 
 */
public final class EntityTraceConst {

	public static final String STACK_TYPE = "type";
	public static final String STACK_NAME = "name";
	public static final String STACK_TAGS = "tags";
	public static final String STACK_LOCALETAGS = "localetags";

	private EntityTraceConst() {
	}

}
