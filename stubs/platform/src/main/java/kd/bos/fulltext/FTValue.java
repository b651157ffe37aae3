// Stand-in for the full-text service's search value: words (all must match, or any after setOr), in a language or as pinyin.
package kd.bos.fulltext;

import kd.bos.lang.Lang;

public class FTValue {
	private final Object[] values;
	private final Lang lang;
	private boolean or;

	private FTValue(Object[] values, Lang lang) {
		this.values = values;
		this.lang = lang;
	}

	public static FTValue lang(Lang lang, String[] values) {
		return new FTValue(values, lang);
	}

	public static FTValue normal(FTDataType dataType, Object[] values) {
		return new FTValue(values, null);
	}

	/** Pinyin is not indexed separately here, so the words are matched as they are. */
	public static FTValue pinyin(String[] values) {
		return new FTValue(values, null);
	}

	public FTValue setOr() {
		or = true;
		return this;
	}

	public boolean isOr() {
		return or;
	}

	public Object[] getValues() {
		return values;
	}

	public Lang getLang() {
		return lang;
	}
}
