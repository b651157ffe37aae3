// Stand-in for the sharding engine's parsed statement: the tables it names.
package kd.bos.xdb.sharding.sql.parser;

import java.util.List;

public interface StatementInfo {
	List<TableInfo> getTableInfos();
}
