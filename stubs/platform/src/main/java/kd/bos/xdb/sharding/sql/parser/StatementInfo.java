// Stand-in for the sharding engine's parsed statement: the tables it names.
package kd.bos.xdb.sharding.sql.parser;

import java.util.List;

public class StatementInfo {
	private final List<TableInfo> tableInfos;

	public StatementInfo(List<TableInfo> tableInfos) {
		this.tableInfos = tableInfos;
	}

	public List<TableInfo> getTableInfos() {
		return tableInfos;
	}
}
