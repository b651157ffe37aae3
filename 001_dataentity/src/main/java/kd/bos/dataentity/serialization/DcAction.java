/*
 * Lists the XML diff actions together with their written names; fromName matches a name ignoring
 * case, so "ADD" gives ListAction_Add.
 */
package kd.bos.dataentity.serialization;

/**
 * XML 差异动作：写在元素的 action 属性上，读取时按名称还原
 */
public enum DcAction {
	ListAction_Add("add"), ListAction_Edit("edit"), ListAction_Remove("remove"),
	PropertyAction_SetNull("setnull"), PropertyAction_Reset("reset");

	private final String actionName;

	DcAction(String actionName) {
		this.actionName = actionName;
	}

	public String getActionName() {
		return actionName;
	}

	/** 按名称取动作，名称为空时返回 null */
	public static DcAction fromName(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		for (DcAction a : values()) {
			if (a.actionName.equalsIgnoreCase(name)) {
				return a;
			}
		}
		// An unknown non-empty name throws, whereas a null or empty one gives null.
		throw new IllegalArgumentException(name);
	}
}
