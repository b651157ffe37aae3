// Stand-in for the full-text service's indexed property: a name, its language and whether that is the default one.
package kd.bos.fulltext;

import kd.bos.lang.Lang;

public class MatchProperty {
	private final String name;
	private final Lang lang;
	private final boolean defaultLang;

	public MatchProperty(String name, Lang lang, boolean defaultLang) {
		this.name = name;
		this.lang = lang;
		this.defaultLang = defaultLang;
	}

	public String getName() {
		return name;
	}

	public Lang getLang() {
		return lang;
	}

	public boolean isDefaultLang() {
		return defaultLang;
	}
}
