// Stand-in for the platform's connection wrapper: a transaction's connection that also tells its database kind.
package kd.bos.db.tx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;

import kd.bos.xdb.datasource.DBType;

public interface DelegateConnection extends Connection {
	DBType getDBType();

	/** Wraps a transaction's connection; close() is left to the transaction. */
	static DelegateConnection wrap(Connection con, DBType dbType) {
		return (DelegateConnection) Proxy.newProxyInstance(DelegateConnection.class.getClassLoader(),
				new Class<?>[] { DelegateConnection.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getDBType":
						return dbType;
					case "close":
						return null;
					default:
						try {
							return m.invoke(con, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}
}
