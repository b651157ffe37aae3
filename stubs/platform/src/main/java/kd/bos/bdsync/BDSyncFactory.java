// Stand-in for the platform's base-data sync factory.
package kd.bos.bdsync;

public class BDSyncFactory {
	private static final BDSync sync = new BDSync();

	public static BDSync getBDSync() {
		return sync;
	}
}
