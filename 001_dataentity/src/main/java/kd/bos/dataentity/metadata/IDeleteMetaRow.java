/*
 * Row descriptor that exposes a single object value through getOid.
 */
package kd.bos.dataentity.metadata;

public interface IDeleteMetaRow {
  Object getOid();
}
