package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IGeoPointProperty;

/**
 * The column of a geo point property, bound back to that property.
 */
public class DbMetadataGeoColumn extends DbMetadataColumn {

	private IGeoPointProperty geoPointProp;

	public IGeoPointProperty getGeoPointPorp() {
		return geoPointProp;
	}

	public void setGeoPointPorp(IGeoPointProperty geoPointProp) {
		this.geoPointProp = geoPointProp;
	}
}
