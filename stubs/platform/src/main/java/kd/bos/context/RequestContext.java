// Stand-in for the platform's request context: per thread, with account, tenant, user and language.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
	private static final ThreadLocal<RequestContext> current = ThreadLocal.withInitial(RequestContext::new);
	private String accountId;
	private String tenantId;
	private String userId;
	private Lang lang;

	public static RequestContext get() {
		return current.get();
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}
}
