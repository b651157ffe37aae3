/*
 * Ordered set of quick tables; findIndex locates a table by identity, not by name, in a linear
 * scan and throws a design exception naming the table when it is absent.
 */
package kd.bos.orm.datamanager;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.exception.ORMDesignException;

public final class QuickDataSet {
	 public QuickDataTableCollection Tables = new QuickDataTableCollection();
	 public int findIndex(QuickDataTable table)
     {
		 QuickDataTableCollection tables=this.Tables;
         for(int i = 0; i < tables.size(); i++) 
         {
             if(tables.get(i) == table)
             {
                 return i;
             }
         }
         throw new ORMDesignException("??????", BosRes.get("bos-ormengine", "QuickDataSet_0", "从QuickDataSet表结构中查找表[{0}]失败，表[{0}]不存在！", table.Schema.getName()));
     }
}
