// Stand-in for the full-text service's indexed property: a name, its language and whether that is the default one (see FullTextUpdater).
package kd.bos.fulltext;

import kd.bos.lang.Lang;

public class MatchProperty {
	public MatchProperty(String name, Lang lang, boolean defaultLang) {
	}
}
