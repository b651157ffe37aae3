package kd.bos.dataentity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 操作选项：按名称存取的字符串变量（如 updateModifyDate、operateKey、currentUserId）
 */
public class OperateOption implements Serializable {

	private static final long serialVersionUID = -3618104372592846720L;
	private final Map<String, String> variables = new HashMap<>();

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}

	/**
	 * 变量值，未设置时返回 defaultValue
	 */
	public String getVariableValue(String name, String defaultValue) {
		return variables.getOrDefault(name, defaultValue);
	}
}
