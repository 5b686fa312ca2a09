/*
 * Assembles candidate locators for a recorded element by calling each locator factory and
 * concatenating the results in a fixed order. Id and field name locators always lead and XPath
 * attribute locators always come last. Two recorded text counts decide whether link text and plain
 * text locators come before or after the XPath locators.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.realbrowsers.model.locators.factory.ByTextLocatorFactory;
import com.dalvinia.realbrowsers.model.locators.factory.CssClassLocatorFactory;
import com.dalvinia.realbrowsers.model.locators.factory.CssSelectorLocatorFactory;
import com.dalvinia.realbrowsers.model.locators.factory.ElementIdLocatorFactory;
import com.dalvinia.realbrowsers.model.locators.factory.FieldNameLocatorFactory;
import com.dalvinia.realbrowsers.model.locators.factory.LinkTextLocatorFactory;
import com.dalvinia.realbrowsers.model.locators.factory.XPathAttributeLocatorFactory;
import com.dalvinia.realbrowsers.model.locators.factory.XPathLocatorFactory;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.realbrowsers.recording.events.ElementTag;

import java.util.ArrayList;
import java.util.List;

public class LocatorSuggestions {
	

	// Locators are listed in order of preference; text-based locators are moved ahead of XPath when the text is unique.
	public static List<ElementLocator> suggestLocators(Element element) {
		List<ElementLocator> locators = new ArrayList<ElementLocator>();
		locators.addAll(new ElementIdLocatorFactory().createLocators(element));
		locators.addAll(new FieldNameLocatorFactory().createLocators(element));
		// These flags make sure each text factory runs exactly once, either early or in its later
		// slot.
		boolean link_text_locator_created = false;
		// Only an anchor whose text occurs once among same-tag elements gets its link text
		// locators early. An A with text_count_same_tag 2 gets them after XPath instead.
		if (element.text_count_same_tag == 1 && ElementTag.A.equals(element.getTagName())) {
			locators.addAll(new LinkTextLocatorFactory().createLocators(element));
			link_text_locator_created = true;
		}
		boolean text_locator_created = false;
		// A text_count of exactly 1 puts the by-text locators ahead of XPath; 0 or 2 defer them
		// until after the CSS selector locators.
		if (element.text_count == 1) {
			locators.addAll(new ByTextLocatorFactory().createLocators(element));
			text_locator_created = true;
		}
		locators.addAll(new XPathLocatorFactory().createLocators(element));
		if (!link_text_locator_created) {
			// Runs for non-anchor elements too; whatever the factory returns for them is added
			// here.
			locators.addAll(new LinkTextLocatorFactory().createLocators(element));
		}
		locators.addAll(new CssClassLocatorFactory().createLocators(element));
		locators.addAll(new CssSelectorLocatorFactory().createLocators(element));
		if (!text_locator_created) {
			locators.addAll(new ByTextLocatorFactory().createLocators(element));
		}
		locators.addAll(new XPathAttributeLocatorFactory().createLocators(element));
		return locators;
	}
}
