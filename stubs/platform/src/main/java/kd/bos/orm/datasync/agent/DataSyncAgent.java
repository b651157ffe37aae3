// Stand-in for the data-sync service's agent: tables and entities are synced only if the settings dts.sync.tables /
// dts.sync.entities (comma lists) name them; a sent message becomes a row of the PostgreSQL table t_datasync_queue.
package kd.bos.orm.datasync.agent;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.InsertDataSyncValue;
import kd.bos.orm.datasync.OperationType;
import kd.bos.util.ConfigurationUtil;

public class DataSyncAgent {
	private static final DataSyncAgent agent = new DataSyncAgent();

	private static boolean listed(String setting, String name) {
		for (String s : ConfigurationUtil.getString(setting, "").split(",")) {
			if (s.trim().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	public static boolean checkTable(String tableName) {
		return listed("dts.sync.tables", tableName);
	}

	public static boolean checkEntity(String entityName) {
		return listed("dts.sync.entities", entityName);
	}

	public static boolean isQueryEnable(String entityName) {
		return DtsAccountPower.isAccountDtsEnable() && checkEntity(entityName);
	}

	public static DataSyncAgent get() {
		return agent;
	}

	public void send(DBRoute dbRoute, OperationType type, InsertDataSyncValue value) {
		DB.execute(dbRoute, "CREATE TABLE IF NOT EXISTS t_datasync_queue (fop varchar(20), ftable varchar(100), fentity varchar(100),"
				+ " fpk varchar(100), fcount int, fcreatetime timestamp)");
		DB.update(dbRoute, "INSERT INTO t_datasync_queue (fop, ftable, fentity, fpk, fcount, fcreatetime) VALUES (?, ?, ?, ?, ?, now())",
				new Object[] { type.name(), value.getTableName(), value.getEntityNumber(), value.getMainPKName(), value.getCount() });
	}
}
