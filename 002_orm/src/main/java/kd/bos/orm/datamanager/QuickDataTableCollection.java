/*
 * Keyed collection of quick tables, each keyed by its schema's table name.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.collections.KeyedCollectionBase;

public final class QuickDataTableCollection extends KeyedCollectionBase<String,QuickDataTable> {

	@Override
	protected String getItemKey(QuickDataTable item) {
		return item.Schema.getName();
	}
	
	private static final long serialVersionUID = -743283531650824768L;
}
