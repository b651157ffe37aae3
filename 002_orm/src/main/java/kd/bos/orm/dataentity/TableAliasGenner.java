/*
 * Hands out short aliases T1, T2 and so on, in the order names are first requested, keyed by the
 * lower-cased table name. t_a gets T1, T_B gets T2, and a later T_A gets T1 again.
 */
package kd.bos.orm.dataentity;

import java.util.HashMap;
import java.util.Map;

class TableAliasGenner {
	// 记录表名最简别名
	private Map<String, String> aliasMap = new HashMap<>(4);
	public String getTableName(String name, boolean withAlias) {
		if(withAlias) {
			return name + ' ' + getAlias(name);
		}
		return name;
	}
	public String getAlias(String name) {
		// 查找最简别名，替换以提升sql解析能力
		String simpleAlias = this.aliasMap.get(name.toLowerCase());
		if (simpleAlias == null) {
			// Entries are never removed, so size + 1 is always the next unused number.
			simpleAlias = "T" + (this.aliasMap.size() + 1);
			this.aliasMap.put(name.toLowerCase(), simpleAlias);
		}
		return simpleAlias;
	}

}
