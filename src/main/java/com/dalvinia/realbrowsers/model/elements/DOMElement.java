/*
 * Pairs a located WebElement with the locator that found it and a readable description of that
 * locator, so later steps can act on the element and report which locator was used; isVisible asks
 * the WebElement whether it is displayed.
 */
package com.dalvinia.realbrowsers.model.elements;

import com.dalvinia.realbrowsers.model.locators.ElementLocatorWithSingleDatasource;

import org.openqa.selenium.WebElement;

public class DOMElement {

	public DOMElement(WebElement element, ElementLocatorWithSingleDatasource locator, String locator_description) {
		_element = element;
		_locator = locator;
		_locator_description = locator_description;
	}

	public WebElement getWebElement() {
		return _element;
	}

	public ElementLocatorWithSingleDatasource getLocator() {
		return _locator;
	}

	public String getLocatorDescription() {
		return _locator_description;
	}

	public boolean isVisible() {
		return _element.isDisplayed();
	}

	private WebElement _element;
	private ElementLocatorWithSingleDatasource _locator;
	private String _locator_description;
}
