/*
 * Creation hint for a span; linkToApm defaults to true, and only an explicit false stops
 * EntityTraceSpanImpl from opening an inner Tracer span.
 */
package kd.bos.dataentity.trace;

/**
 * @param linkToApm 是否链路上报
 */
public class EntityTraceHint {

	private boolean linkToApm = true;

	public EntityTraceHint() {
	}

	public EntityTraceHint(boolean linkToApm) {
		this.linkToApm = linkToApm;
	}

	public boolean isLinkToApm() {
		return linkToApm;
	}

	public void setLinkToApm(boolean linkToApm) {
		this.linkToApm = linkToApm;
	}

}
