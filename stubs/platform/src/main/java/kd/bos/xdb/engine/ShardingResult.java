// Stand-in for the sharding engine's result: the parsed statement and the SQL per shard (no sharding here makes one).
package kd.bos.xdb.engine;

import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

public interface ShardingResult {
	StatementInfo getStatementInfo();

	SQLInfo[] getSQLInfos();
}
