// Stand-in for the platform's logging facade: delegates to log4j.
package kd.bos.logging;

import org.apache.log4j.Logger;

public class Log {
	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public void debug(String msg) {
		logger.debug(msg);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void warn(String msg) {
		logger.warn(msg);
	}

	public void warn(String msg, Throwable e) {
		logger.warn(msg, e);
	}

	public void error(String msg) {
		logger.error(msg);
	}

	public void error(Throwable e) {
		logger.error(e.getMessage(), e);
	}

	public void error(String msg, Throwable e) {
		logger.error(msg, e);
	}
}
