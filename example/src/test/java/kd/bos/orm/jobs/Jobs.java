package kd.bos.orm.jobs;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** Helpers shared by the job tests. */
final class Jobs {
	private Jobs() {
	}

	static DynamicSimpleProperty simple(String name, Class<?> type, String column, int dbType, boolean pk) {
		DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, null);
		p.setAlias(column);
		p.setDbType(dbType);
		p.setPrimaryKey(pk);
		return p;
	}
}
