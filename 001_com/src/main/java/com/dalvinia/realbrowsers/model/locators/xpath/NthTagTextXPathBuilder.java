/*
 * Selects an element by tag, exact text and position among the document's same-tag elements with
 * that text, with weight 0. It applies only when text is present and text_count_same_tag exceeds
 * 1; otherwise it returns null.
 */
package com.dalvinia.realbrowsers.model.locators.xpath;

import com.dalvinia.realbrowsers.recording.events.Element;

/*
 * Selects the nth element of the same tag carrying the same text.
 */
public class NthTagTextXPathBuilder extends RawXPathBuilder {

	public WeightedXPath getXPath(Element element) {
		if (element.text != null  &&  element.text_count_same_tag > 1) {
			// A li reading Next with count 2 gives (//li[text()='Next'])[2]. The parentheses make
			// the index count across the whole document instead of per parent.
			final String xpath = "(//" + element.getTagName() + "[text()=" + xpathLiteral(element.text) + "])[" + element.text_count_same_tag + "]";
			return new WeightedXPath(0, xpath);

		} else
			return null;
	}

	/**
	 * Uses single quotes, else double quotes, else a concat with each apostrophe as a
	 * double-quoted piece.
	 */
	private static String xpathLiteral(String s) {
		if (s.indexOf('\'') < 0)
			return "'" + s + "'";
		if (s.indexOf('"') < 0)
			return "\"" + s + "\"";
		return "concat('" + s.replace("'", "',\"'\",'") + "')";
	}
}
