// Stand-in for the data-sync service's config: the fields of an entity for a purpose come from the setting dts.&lt;type&gt;.fields.&lt;entity&gt;.
package kd.bos.orm.datasync.agent;

import kd.bos.util.ConfigurationUtil;

public class DataSyncConfigCache {
	private static final DataSyncConfigCache instance = new DataSyncConfigCache();

	public static DataSyncConfigCache get() {
		return instance;
	}

	public String getFieldsByEntityName(String entityName, String type) {
		return ConfigurationUtil.getString("dts." + type + ".fields." + entityName, null);
	}
}
