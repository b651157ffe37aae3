/*
 * Returns the given route when its route key matches the entity type's route key ignoring case;
 * otherwise it returns a new route built from the entity's key.
 */
package kd.bos.orm.query.multi;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;

/**
 * 从数据实体，获取DBRoute
 */
public final class ReuseDBRoute {
    public static DBRoute useDBRoute(IDataEntityType entityType, DBRoute dbRoute){
        //与查询对象使用同一个路由
        if ( dbRoute.getRouteKey().equalsIgnoreCase(entityType.getDBRouteKey())){
            return dbRoute;
        }else{
            return DBRoute.of(entityType.getDBRouteKey());
        }
    }
}
