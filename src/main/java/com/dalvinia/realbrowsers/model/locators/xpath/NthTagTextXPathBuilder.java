/*
 * Builds an XPath that selects an element by its tag, its exact text and its position among
 * same-tag elements with that text, or returns null when the text is null or that count is at most
 * 1.
 */
package com.dalvinia.realbrowsers.model.locators.xpath;

import com.dalvinia.realbrowsers.recording.events.Element;

public class NthTagTextXPathBuilder extends RawXPathBuilder {
    public WeightedXPath getXPath(Element element) {
        // Built only when text_count_same_tag exceeds 1. It becomes XPath's 1-based position, so 3
        // for td text "x" gives "(//td[text()='x'])[3]".
        if (element.text != null && element.text_count_same_tag > 1) {
            String xpath = "(//" + element.getTagName() + "[text()="
                    + xpathLiteral(element.text) + "])[" + element.text_count_same_tag + "]";
            return new WeightedXPath(0, xpath);
        } else {
            return null;
        }
    }

    /**
     * Uses single quotes unless the text contains one, then double quotes; text with both is split
     * into concat parts, so it's "x" gives concat('it',"'",'s "x"').
     */
    private static String xpathLiteral(String s) {
        if (s.indexOf('\'') < 0)
            return "'" + s + "'";
        if (s.indexOf('"') < 0)
            return "\"" + s + "\"";
        return "concat('" + s.replace("'", "',\"'\",'") + "')";
    }
}
