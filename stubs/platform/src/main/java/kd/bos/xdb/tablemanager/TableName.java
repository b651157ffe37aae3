// Stand-in for the sharding engine's table name: its alias (logical) name and the name of its PK index table.
package kd.bos.xdb.tablemanager;

import java.util.Locale;

public class TableName {
	private final String name;

	private TableName(String name) {
		this.name = name;
	}

	public static TableName of(String name) {
		return new TableName(name);
	}

	public String getAliasName() {
		return name.toLowerCase(Locale.ENGLISH);
	}

	public String getPKTable() {
		return getAliasName() + "_pk";
	}
}
