// Stand-in for the platform's custom route map: an entity's route key from the setting "route.<entity>".
package kd.bos.context;

public class CustomRouteMap {
	public static String getDBRouteKey(String entityName) {
		return entityName == null ? null : System.getProperty("route." + entityName);
	}
}
