// Stand-in for the full-text service's property value of one document.
package kd.bos.fulltext;

import kd.bos.lang.Lang;

public class PropertyValue {
	private final String name;
	private final Lang lang;
	private final String value;

	public PropertyValue(String name, Lang lang, String value, boolean defaultLang) {
		this.name = name;
		this.lang = lang;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Lang getLang() {
		return lang;
	}

	public String getValue() {
		return value;
	}
}
