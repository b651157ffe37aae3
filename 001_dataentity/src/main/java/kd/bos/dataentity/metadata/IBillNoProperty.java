/*
 * Empty interface with no members; implementing it adds no methods.
 */
package kd.bos.dataentity.metadata;

public interface IBillNoProperty {
}
