/*
 * Makes by-text locators from an element's text and, for input elements, also from its value, each
 * stored as bytes in a fixed value source. Absent or empty text and values add nothing, so the
 * list holds zero, one or two locators.
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.dalvinia.realbrowsers.model.locators.ByTextLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.realbrowsers.recording.events.ElementTag;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.List;

public class ByTextLocatorFactory implements LocatorFactory {

	public List<ElementLocator> createLocators(Element element ) {
		final List<ElementLocator> locators = new ArrayList<ElementLocator>();

		final String text = element.text;
		if (text != null  &&  text.length() > 0)
			locators.add(new ByTextLocator(new FixedValueSource<>(text.getBytes())));

		// An input contributes its value as a second locator, placed after its text.
		if (element.getTagName().equals(ElementTag.INPUT))
		{
			if (element.value != null  &&  element.value.length() > 0)
				locators.add(new ByTextLocator(new FixedValueSource<>(element.value.getBytes())));
		}

		return locators;
	}

}
