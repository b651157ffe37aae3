/*
 * One table row: raw column values in the table's column-index order.
 */
package kd.bos.orm.datamanager;

public final class QuickRow {
	 public Object[] Values;
}
