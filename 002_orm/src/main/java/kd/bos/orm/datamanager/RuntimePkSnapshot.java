/*
 * Collects the oids and parent ids of one table into growable lists during a run, then complete
 * copies them in order into the wrapped PkSnapshot's arrays.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.PkSnapshot;

public final class RuntimePkSnapshot {
	 public RuntimePkSnapshot(PkSnapshot snapshot)
     {
         Snapshot = snapshot;
         Oids = new ArrayList<Object>();
         parentIds = new ArrayList<Object>();
     }

	 public PkSnapshot Snapshot;

     public List<Object> Oids;
     
     public List<Object> parentIds;

     public void complete()
     {
         Snapshot.Oids = Oids.toArray();
         // With no parent ids, Opids is left as it was instead of becoming an empty array.
         if(parentIds!=null&&parentIds.size()>0)
             Snapshot.Opids= parentIds.toArray();
     }
}
