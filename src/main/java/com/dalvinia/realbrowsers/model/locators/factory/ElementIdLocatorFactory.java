/*
 * Yields one id locator holding the element's id as bytes, or an empty list when there is no id.
 * An empty id still produces a locator, since only null is checked.
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.List;

public class ElementIdLocatorFactory implements LocatorFactory {

	public List<ElementLocator> createLocators(Element element ) {
		final List<ElementLocator> locators = new ArrayList<ElementLocator>();

		if (element.getId() != null)
			locators.add(new ElementIdLocator(new FixedValueSource<>(element.getId().getBytes())));

		return locators;
	}

}
