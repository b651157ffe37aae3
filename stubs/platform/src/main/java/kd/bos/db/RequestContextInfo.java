// Stand-in for the platform's DB-layer view of the request context: the current account.
package kd.bos.db;

import kd.bos.context.RequestContext;

public class RequestContextInfo {
	private final RequestContext rc;

	private RequestContextInfo(RequestContext rc) {
		this.rc = rc;
	}

	public static RequestContextInfo get() {
		return new RequestContextInfo(RequestContext.get());
	}

	public String getAccountId() {
		return rc.getAccountId();
	}
}
