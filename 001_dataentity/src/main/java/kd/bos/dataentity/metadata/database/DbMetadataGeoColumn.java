package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IGeoPointProperty;

/**
 * The column of a geo point property. Nothing here reads the property back from the column, so it is not kept.
 */
public class DbMetadataGeoColumn extends DbMetadataColumn {

	/**
	 * The argument is ignored; calling this changes nothing.
	 */
	public void setGeoPointPorp(IGeoPointProperty geoPointProp) {
	}
}
