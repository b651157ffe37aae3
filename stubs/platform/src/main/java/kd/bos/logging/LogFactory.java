// Stand-in for the platform's logging facade: delegates to log4j.
package kd.bos.logging;

import org.apache.log4j.Logger;

public class LogFactory {
	public static Log getLog(Class<?> clazz) {
		return new Log(Logger.getLogger(clazz));
	}

	public static Log getLog(String name) {
		return new Log(Logger.getLogger(name));
	}
}
