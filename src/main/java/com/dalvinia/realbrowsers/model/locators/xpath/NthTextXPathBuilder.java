package com.dalvinia.realbrowsers.model.locators.xpath;

import com.dalvinia.realbrowsers.recording.events.Element;

/*
 * For repeated text values, provides an xpath such as "(//*[text()='Home'])[2]"
 */
public class NthTextXPathBuilder extends RawXPathBuilder {

    public WeightedXPath getXPath(Element element) {
        if (element.text != null  &&  element.text_count > 1) {
            // The parentheses make the index count matches across the whole document, not per
            // parent.
            final String xpath = "(//*[text()=" + xpathLiteral(element.text) + "])[" + element.text_count + "]";
            return new WeightedXPath(0, xpath);

        } else
            return null;
    }

    /**
     * Uses single quotes, else double quotes, else a concat with each apostrophe as a
     * double-quoted piece.
     */
    private static String xpathLiteral(String s) {
        if (s.indexOf('\'') < 0) return "'" + s + "'";
        if (s.indexOf('"') < 0) return "\"" + s + "\"";
        return "concat('" + s.replace("'", "',\"'\",'") + "')";
    }
}
