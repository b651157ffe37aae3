// Stand-in for the platform's sharding engine (none here): contexts take listeners, which no sharding ever calls.
package kd.bos.xdb;

import kd.bos.xdb.context.XDBContext;

public class XDB {
	public static XDBContext createContext() {
		return new XDBContext();
	}
}
