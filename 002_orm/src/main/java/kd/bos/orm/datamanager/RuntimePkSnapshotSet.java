/*
 * Groups per-table snapshot builders; complete finishes each in array order and needs Tables to be
 * set first.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.entity.PkSnapshotSet;

public final class RuntimePkSnapshotSet {
	public PkSnapshotSet PkSnapshotSet;

     public RuntimePkSnapshot[] Tables;

     public void complete()
     {
    	 int count = Tables.length;
         for(int i = 0; i < count; i++)
         {
        	 Tables[i].complete();
         }
     }
}
