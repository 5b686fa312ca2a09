/*
 * Builds CSS selector locators in three passes, each appended to one list in turn. The first pass
 * makes tag.class selectors, the second makes tag[name='value'] selectors for attributes outside
 * IGNORED_ATTRIBUTES, and the third adds the paths returned by CssSelectorPathSuggestor. Every
 * selector string is stored as bytes in a fixed value source.
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.realbrowsers.model.locators.ElementCssSelectorLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.css.CssSelectorPathSuggestor;
import com.dalvinia.realbrowsers.recording.events.AttributeName;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * 
 * This locator factory creates ElementCssSelectorLocator objects: TAG.CLASS
 * selectors, TAG[attribute='value'] selectors and suggested selector paths.
 * 
 */

public class CssSelectorLocatorFactory implements LocatorFactory {

    /**
     * Attributes that are not used when generating attribute-based CSS
     * selectors.
     */
    public static AttributeName[] IGNORED_ATTRIBUTES = { AttributeName.ID,
            AttributeName.CLASS, AttributeName.NAME };

    public List<ElementLocator> createLocators(Element element) {
        List<ElementLocator> locators = new ArrayList<ElementLocator>();
        String css_classes = element.attributes.get("class");
        if (css_classes != null) {
            StringTokenizer tokenizer = new StringTokenizer(css_classes, " ");
            while (tokenizer.hasMoreTokens()) {
                // For tag div and class "a b" this adds div.a and then div.b.
                String selector = element.getTagName() + "."
                        + tokenizer.nextToken();
                locators.add(new ElementCssSelectorLocator(new FixedValueSource(
                        selector.getBytes())));
            }
        }

        /* then proceed with the generation of all attribute-based selectors */
        Set<String> attribute_names = new HashSet<String>();
        for (String attribute_name : element.attributes.keySet()) {
            // Each raw attribute name is wrapped in an AttributeName before the lookup in
            // IGNORED_ATTRIBUTES; a negative result keeps the name.
            if (ArrayUtils.indexOf(IGNORED_ATTRIBUTES, new AttributeName(
                    attribute_name)) < 0) {
                attribute_names.add(attribute_name);
            }
        }

        /* now build suggestions for each of them */
        for (String name : attribute_names) {
            // The names come from a HashSet, so the order of the attribute selectors in the list
            // is not fixed.
            String value = element.attributes.get(name);
            // Attributes with an empty value get no selector.
            if (value.length() > 0) {
                String selector = element.getTagName() + "[" + name + "='"
                        + value.replace("\\", "\\\\").replace("'", "\\'") + "']";
                locators.add(new ElementCssSelectorLocator(new FixedValueSource(
                        selector.getBytes())));
            }
        }

        // Suggested paths go last, after all class and attribute selectors.
        for (String selector : CssSelectorPathSuggestor
                .suggestCssSelectorPaths(element)) {
            locators.add(new ElementCssSelectorLocator(new FixedValueSource(
                    selector.getBytes())));
        }
        return locators;
    }
}
