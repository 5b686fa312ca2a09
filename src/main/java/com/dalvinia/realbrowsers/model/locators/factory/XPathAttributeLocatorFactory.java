/*
 * Builds one XPath locator of the form //tag[@name=literal] for each non-empty attribute whose
 * name is not in IGNORED_ATTRIBUTES. That list also drops type, size, rows, cols and style. Each
 * value becomes an XPath string literal through xpathLiteral, and the XPath is stored as bytes in
 * a fixed value source.
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementXPathLocator;
import com.dalvinia.realbrowsers.recording.events.AttributeName;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class XPathAttributeLocatorFactory implements LocatorFactory {


    /**
     * Attributes that are not used when generating attribute-based XPath
     * locators.
     */
    public static AttributeName[] IGNORED_ATTRIBUTES = { AttributeName.ID,
            AttributeName.CLASS, AttributeName.NAME, AttributeName.TYPE,
            AttributeName.SIZE, AttributeName.ROWS, AttributeName.COLS,
            AttributeName.STYLE };

    public List<ElementLocator> createLocators(Element element) {
        List<ElementLocator> locators = new ArrayList<ElementLocator>();
        // The HashSet holds the kept names, and its iteration order makes the order of the
        // locators unfixed.
        Set<String> attribute_names = new HashSet<String>();
        for (String attribute_name : element.attributes.keySet()) {
            if (ArrayUtils.indexOf(IGNORED_ATTRIBUTES, new AttributeName(
                    attribute_name)) < 0) {
                attribute_names.add(attribute_name);
            }
        }

        /* one XPath locator per remaining non-empty attribute */
        for (String name : attribute_names) {
            String value = element.attributes.get(name);
            if (value.length() > 0) {
                // For tag a and href x this gives //a[@href='x'].
                String xpath = "//" + element.getTagName() + "[@" + name
                        + "=" + xpathLiteral(value) + "]";
                locators.add(new ElementXPathLocator(new FixedValueSource(
                        xpath.getBytes())));
            }
        }
        return locators;
    }

    /**
     * XPath 1.0 literals have no escapes, so the value is quoted with whichever quote it lacks;
     * when both appear, concat joins the pieces, so it's "ok" becomes concat('it',"'",'s "ok"').
     */
    private static String xpathLiteral(String s) {
        if (s.indexOf('\'') < 0)
            return "'" + s + "'";
        if (s.indexOf('"') < 0)
            return "\"" + s + "\"";
        return "concat('" + s.replace("'", "',\"'\",'") + "')";
    }
}
