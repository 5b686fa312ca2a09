/*
 * Turns each space-separated name in the element's class attribute into a CSS class locator,
 * storing the name's bytes in a fixed value source.
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.dalvinia.realbrowsers.model.locators.ElementCssClassLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/***
 * 
 * This locator factory creates one CSS class locator for each class listed in
 * the element's 'class' attribute.
 */
public class CssClassLocatorFactory implements LocatorFactory {
    public List<ElementLocator> createLocators(Element element) {
        List<ElementLocator> locators = new ArrayList<ElementLocator>();
        String css_classes = element.attributes.get("class");
        if (css_classes != null) {
            // StringTokenizer skips runs of spaces, so "a  b" yields two locators and no empty
            // one; tabs and newlines are not treated as separators here.
            StringTokenizer tokenizer = new StringTokenizer(css_classes, " ");
            while (tokenizer.hasMoreTokens()) {
                locators.add(new ElementCssClassLocator(
                        new FixedValueSource(tokenizer.nextToken().getBytes())));
            }
        }
        // An element with no class attribute gets an empty list, not null.
        return locators;
    }
}
