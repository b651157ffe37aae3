/*
 * Supplies a thread's listeners and config to EntityTracerImpl; get() loads an implementation by
 * class name and falls back to a built-in one that returns no listeners and a default config.
 */
package kd.bos.dataentity.trace.internal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.trace.EntityTraceConfig;
import kd.bos.dataentity.trace.EntityTraceListener;

/**
 * 初始化接口，具体初始化哪些文件由实现类去配置
 * 
 */
public interface EntityTraceInitializer {

	static EntityTraceInitializer get() {
		try {
			String className = "kd.bos.entity.trace.config.EntityTraceDbInitializer";
			// A class that cannot be found, cannot be instantiated, or is of the wrong type lands
			// in the catch and yields the default.
			return (EntityTraceInitializer) Class.forName(className).newInstance();
		} catch (Exception exp) {
			return new DefaultInitializer();
		}
	}

	/**
	 * 监听器列表
	 * 
	 * @return
	 */
	List<EntityTraceListener> init();

	/**
	 * 获取配置
	 * 
	 * @return
	 */
	EntityTraceConfig getConfig();

	class DefaultInitializer implements EntityTraceInitializer {

		@Override
		public List<EntityTraceListener> init() {
			return new ArrayList<>(0);
		}

		@Override
		public EntityTraceConfig getConfig() {
			return new EntityTraceConfig();
		}

	}
}
