/*
 * A mutable name-to-string map passed along with a save. Names and values are free text; no key is
 * predefined here.
 */
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 操作选项：按名称保存的字符串变量（如 updateModifyDate、operateKey、currentUserId），由调用方设置后交给数据管理器
 */
public class OperateOption implements Serializable {

	private static final long serialVersionUID = -3618104372592846720L;

	private final Map<String, String> variables = new HashMap<>();

	/**
	 * 变量值：未设置时返回 defaultValue
	 */
	public String getVariableValue(String name, String defaultValue) {
		// Falls back to defaultValue only when the name was never set. A name explicitly set to
		// null returns null.
		return variables.getOrDefault(name, defaultValue);
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}
}
