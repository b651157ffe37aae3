/*
 * Contract for reading the DataEntityState of an entity object.
 */
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.entity.DataEntityState;

public interface IGetDataEntityStateHandler {
	DataEntityState apply(Object dataEntity);
}
