/*
 * Asks the xpath suggestor for candidate xpaths for a recorded element and wraps each one, as
 * bytes in a fixed value source, in an xpath locator, returning them in the same order as
 * suggested.
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementXPathLocator;
import com.dalvinia.realbrowsers.model.locators.xpath.XPathSuggestor;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.List;

public class XPathLocatorFactory implements LocatorFactory {
    /**
     * Wraps each suggested xpath in a locator, keeping the suggestor's order with the lowest
     * distance first.
     */
    public List<ElementLocator> createLocators(Element element ) {
        final List<ElementLocator> locators = new ArrayList<ElementLocator>();
        // If no xpath is suggested, the loop adds nothing and the caller gets an empty list.
        final List<String> xpaths = XPathSuggestor.suggestXPaths(element);
        for (String xpath: xpaths)
            locators.add(new ElementXPathLocator(new FixedValueSource<>(xpath.getBytes())));

        return locators;

    }
}
