/*
 * Builds an XPath that selects the element by exact text and uses text_count as its 1-based
 * position among all elements with that text in document order; it returns null unless that text
 * occurs more than once.
 */
package com.dalvinia.realbrowsers.model.locators.xpath;

import com.dalvinia.realbrowsers.recording.events.Element;

public class NthTextXPathBuilder extends RawXPathBuilder {
    public WeightedXPath getXPath(Element element) {
        if (element.text != null && element.text_count > 1) {
            String xpath = "(//*[text()=" + xpathLiteral(element.text) + "])["
                    + element.text_count + "]";
            return new WeightedXPath(0, xpath);
        } else {
            return null;
        }

    }

    private static String xpathLiteral(String s) {
        if (s.indexOf('\'') < 0) return "'" + s + "'";
        if (s.indexOf('"') < 0) return "\"" + s + "\"";
        // Text with both quote kinds is split at each single quote, so a'b"c becomes
        // concat('a',"'",'b"c').
        return "concat('" + s.replace("'", "',\"'\",'") + "')";
    }
}
