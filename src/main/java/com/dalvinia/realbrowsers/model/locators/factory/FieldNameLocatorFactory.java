/*
 * Yields at most one field-name locator holding the element's name as bytes. A null name gives an
 * empty list, while an empty name still gives a locator, since only null is tested.
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.FieldNameLocator;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.List;

public class FieldNameLocatorFactory implements LocatorFactory {

	public List<ElementLocator> createLocators(Element element ) {
		final List<ElementLocator> locators = new ArrayList<ElementLocator>();

		if (element.getName() != null)
			locators.add(new FieldNameLocator(new FixedValueSource<>(element.getName().getBytes())));

		return locators;
	}

}
