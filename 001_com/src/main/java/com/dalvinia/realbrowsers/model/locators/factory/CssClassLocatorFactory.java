/*
 * Turns each space-separated CSS class of a recorded element into its own class locator, holding
 * the class name as bytes in a fixed value source. An element without a class attribute yields an
 * empty list.
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.dalvinia.realbrowsers.model.locators.ElementCssClassLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CssClassLocatorFactory implements LocatorFactory {

	public List<ElementLocator> createLocators(Element element ) {
		final List<ElementLocator> locators = new ArrayList<ElementLocator>();

		{
			final String css_classes = element.attributes.get("class");
			if (css_classes != null) {
				// StringTokenizer skips runs of spaces, so "btn  primary" gives exactly two
				// locators, "btn" and "primary", with no empty token.
				final StringTokenizer tokenizer = new StringTokenizer(css_classes, " ");
				while (tokenizer.hasMoreTokens()) {
					final String css_class = tokenizer.nextToken();
					locators.add(new ElementCssClassLocator(new FixedValueSource<byte[]>(css_class.getBytes())));
				}
			}
		}

		return locators;
	}

}
