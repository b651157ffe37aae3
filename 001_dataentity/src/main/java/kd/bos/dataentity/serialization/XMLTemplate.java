/*
 * Pairs a locale id with template elements keyed by Id; the reader uses it to fill that locale's
 * multilingual values.
 */
package kd.bos.dataentity.serialization;

import java.util.Map;

import org.dom4j.Element;

/**
 * 某个区域的 XML 模板：模板根节点下各子元素按 Id 索引
 */
public class XMLTemplate {
	private final String localeId;
	private final Map<String, Element> styles;

	public XMLTemplate(String localeId, Map<String, Element> styles) {
		this.localeId = localeId;
		// The map is kept as given, not copied.
		this.styles = styles;
	}

	public String getLocaleId() {
		return localeId;
	}

	public Map<String, Element> getStyles() {
		return styles;
	}
}
