/*
 * Simple property for a geographic point, backed by separate longitude and latitude properties.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataGeoColumn;

/**
 * GeoPoint
 * 地理位置属性
 */
public interface IGeoPointProperty extends ISimpleProperty {

    /**
     * 经度属性
     * @return
     */
    IDataEntityProperty getLongitudeProperty();

    /**
     * 纬度属性
     * @return
     */
    IDataEntityProperty getLatitudeProperty();

    /**
     * Overrides the default column so that the database column is a DbMetadataGeoColumn holding a
     * reference back to this property.
     */
    @Override
    default DbMetadataColumn createDBColumn(){
        DbMetadataGeoColumn dbMetadataGeoColumn = new DbMetadataGeoColumn();
	    dbMetadataGeoColumn.setGeoPointPorp(this);
        return dbMetadataGeoColumn;
    }
}
