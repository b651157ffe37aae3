// Stand-in for the platform's language enum: the current language comes from the request context.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
	zh_CN(Locale.SIMPLIFIED_CHINESE), en_US(Locale.US), zh_TW(Locale.TRADITIONAL_CHINESE);

	private final Locale locale;

	Lang(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	public static Lang get() {
		Lang lang = RequestContext.get().getLang();
		return lang == null ? zh_CN : lang;
	}

	public static Lang from(String localeId) {
		for (Lang lang : values()) {
			if (lang.name().equalsIgnoreCase(localeId)) {
				return lang;
			}
		}
		return null;
	}

	public static Lang from(Locale locale) {
		return locale == null ? null : from(locale.toString());
	}
}
