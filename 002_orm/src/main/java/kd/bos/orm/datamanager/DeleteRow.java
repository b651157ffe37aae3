/*
 * Holds the oid of one row to delete and exposes it through IDeleteMetaRow.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDeleteMetaRow;

public final class DeleteRow implements IDeleteMetaRow{
    private Object privateOid;
    
	@Override
	public Object getOid() {
		return privateOid;
	}
	public void setOid(Object value) {
		privateOid = value;
	}
}
