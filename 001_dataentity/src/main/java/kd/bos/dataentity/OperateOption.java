package kd.bos.dataentity;

import java.io.Serializable;

/**
 * 操作选项：按名称读取的字符串变量（如 updateModifyDate、operateKey、currentUserId）；本库中没有设置变量的调用方
 */
public class OperateOption implements Serializable {

	private static final long serialVersionUID = -3618104372592846720L;

	/**
	 * 变量值：未设置时返回 defaultValue
	 */
	public String getVariableValue(String name, String defaultValue) {
		return defaultValue;
	}
}
