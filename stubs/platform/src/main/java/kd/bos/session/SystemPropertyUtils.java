// Stand-in for the platform's per-tenant settings: the system property key.tenantId, else key.
package kd.bos.session;

public class SystemPropertyUtils {
	public static String getProptyByTenant(String key, String tenantId) {
		String value = tenantId == null ? null : System.getProperty(key + "." + tenantId);
		return value != null ? value : System.getProperty(key);
	}
}
