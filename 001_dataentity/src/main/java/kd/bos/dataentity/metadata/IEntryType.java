/*
 * Type contract with one accessor, getSeqProperty, which returns a property metadata object.
 */
package kd.bos.dataentity.metadata;

public interface IEntryType {

	IDataEntityProperty getSeqProperty();
}
