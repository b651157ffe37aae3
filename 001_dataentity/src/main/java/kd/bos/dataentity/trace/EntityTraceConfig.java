/*
 * Holds the tracing settings that the listener proxy passes to every listener on a thread:
 * realtime mode, stack-trace printing, skipping the form service, and listen-scheme parameters
 * keyed by id.
 */
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 日志配置类
 * 
 */
public class EntityTraceConfig {

	/**
	 * 实时记录
	 */
	private boolean realtime;
	/**
	 * 是否记录堆栈
	 */
	private boolean printStackTrace;

	/**
	 * 跳过表单平台服务
	 */
	private boolean skipFormService;

	/**
	 * 配置项
	 */
	private Map<String, ListenSchemeParam> params;

	/**
	 * All three flags start false; skipFormService is left at its field default.
	 */
	public EntityTraceConfig() {
		this.realtime = false;
		this.printStackTrace = false;
		this.params = new LinkedHashMap<>(8);
	}

	public boolean isRealtime() {
		return realtime;
	}

	public void setRealtime(boolean realtime) {
		this.realtime = realtime;
	}

	/**
	 * 开启后,外部查看有详细的调用栈
	 */
	public boolean isPrintStackTrace() {
		return printStackTrace;
	}

	/**
	 * 开启后,外部查看有详细的调用栈
	 */
	public void setPrintStackTrace(boolean printStackTrace) {
		this.printStackTrace = printStackTrace;
	}

	/**
	 * 是否跳过表单平台服务
	 */
	public boolean isSkipFormService() {
		return skipFormService;
	}

	/**
	 * 是否跳过表单平台服务
	 */
	public void setSkipFormService(boolean skipFormService) {
		this.skipFormService = skipFormService;
	}

	/**
	 * Returns the live map, so changes made through it alter this config.
	 */
	public Map<String, ListenSchemeParam> getParams() {
		return params;
	}

	/**
	 * Keys by getId; a second param with the same id replaces the first but keeps the first one's
	 * position in iteration order.
	 */
	public void addParam(ListenSchemeParam param) {
		this.params.put(param.getId(), param);
	}

}
