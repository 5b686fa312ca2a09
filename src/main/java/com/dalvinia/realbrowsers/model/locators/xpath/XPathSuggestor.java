/*
 * Ranks XPath candidates for an element by running every builder in BUILDERS, dropping null
 * results and sorting the rest by distance. Collections.sort is stable, so equal distances keep
 * the builder list order: the ancestor builders, then the text builders, the raw path and the
 * sibling builders. The text builders always weigh 0, so when they apply they come before any
 * ancestor path, which weighs at least 1.
 */
package com.dalvinia.realbrowsers.model.locators.xpath;

import com.dalvinia.realbrowsers.recording.events.AttributeName;
import com.dalvinia.realbrowsers.recording.events.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XPathSuggestor {

    public static List<String> suggestXPaths(Element element) {
        // For each strategy, get xpath if non-null && add to list
        List<WeightedXPath> weigthed_xpaths = new ArrayList<WeightedXPath>();
        for (XPathBuilder builder: BUILDERS) {
            final WeightedXPath xpath = builder.getXPath(element);
            if (xpath != null)
                weigthed_xpaths.add(xpath);
        }

        // Sort xpaths
        Collections.sort(weigthed_xpaths);

        // Extract sorted xpaths, drop weight
        List<String> xpaths = new ArrayList<String>();
        for (WeightedXPath xpath: weigthed_xpaths)
            xpaths.add(xpath.getXPath());

        return xpaths;
    }

    /**
     * Filled once in the static block and shared by every call. The builders keep only their key
     * attribute name, so one set serves every element.
     */
    private static List<XPathBuilder> BUILDERS = new ArrayList<XPathBuilder>();
    static {
        // Id is listed before name, so at equal distance an id-anchored path ranks above a
        // name-anchored one.
        BUILDERS.add(new AncestorByKeyAttributeXPathBuilder(AttributeName.ID.toString()));
        BUILDERS.add(new AncestorByKeyAttributeXPathBuilder(AttributeName.NAME.toString()));

        BUILDERS.add(new NthTagTextXPathBuilder());
        BUILDERS.add(new NthTextXPathBuilder());

        BUILDERS.add(new RawXPathBuilder());
        BUILDERS.add(new NearestSiblingByKeyAttributeXPathBuilder(AttributeName.ID.toString()));
        BUILDERS.add(new NearestSiblingByKeyAttributeXPathBuilder(AttributeName.NAME.toString()));

    }
}
