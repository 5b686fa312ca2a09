package com.dalvinia.realbrowsers.model.locators.factory;

import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.recording.events.Element;

import java.util.List;

/**
 * Builds the locators of one kind that can find a recorded element.
 */
public interface LocatorFactory
{
	/**
	 * @return the locators for the element, empty if this kind cannot locate it
	 */
	public List<ElementLocator> createLocators(Element element);
}
