// Stand-in for the platform's deploy-aware class manager: loads with this class loader and keeps singletons.
package kd.bos.upgrade;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClassManager {
	private static final Map<String, Object> singletons = new ConcurrentHashMap<>();

	public static Class<?> forName(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}

	public static Object getSingleton(String className) throws ReflectiveOperationException {
		Object ret = singletons.get(className);
		if (ret == null) {
			ret = forName(className).getDeclaredConstructor().newInstance();
			Object old = singletons.putIfAbsent(className, ret);
			ret = old == null ? ret : old;
		}
		return ret;
	}
}
