/*
 * Produces one XPath locator of the form //tag[@name=literal] for each non-empty attribute of a
 * recorded element, skipping the names in IGNORED_ATTRIBUTES. Attribute values become XPath string
 * literals through xpathLiteral, which picks a quoting the value cannot break. Each expression is
 * stored as bytes in a fixed value source.
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementXPathLocator;
import com.dalvinia.realbrowsers.recording.events.AttributeName;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class XPathAttributeLocatorFactory implements LocatorFactory {

	public List<ElementLocator> createLocators(Element element ) {
		final List<ElementLocator> locators = new ArrayList<ElementLocator>();

		// The HashSet decides the order of the resulting locators.
		final Set<String> attribute_names = new HashSet<String>();
		for (String attribute_name : element.attributes.keySet())
			if (ArrayUtils.indexOf(IGNORED_ATTRIBUTES, new AttributeName(attribute_name)) < 0)
				attribute_names.add(attribute_name);

		for (String attribute_name : attribute_names) {
			final String attribute_value = element.attributes.get(attribute_name);
			if (attribute_value.length() > 0) {
				// An input with placeholder Search gives //input[@placeholder='Search'].
				final String xpath = "//" + element.getTagName() + "[@" + attribute_name + "=" + xpathLiteral(attribute_value) + "]";
				locators.add(new ElementXPathLocator(new FixedValueSource<byte[]>(xpath.getBytes())));
			}
		}

		return locators;
	}

	/**
	 * XPath 1.0 literals have no escapes, so this uses single quotes if the value has none,
	 * otherwise double quotes if it has none, otherwise concat of single-quoted pieces with each
	 * apostrophe supplied as a double-quoted piece; a'b"c becomes concat('a',"'",'b"c').
	 */
	private static String xpathLiteral(String value) {
		if (value.indexOf('\'') < 0)
			return "'" + value + "'";
		if (value.indexOf('"') < 0)
			return "\"" + value + "\"";
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}

	/**
	 * Besides id, class and name, this list also skips type, size, rows, cols and style.
	 */
	static public AttributeName[] IGNORED_ATTRIBUTES = new AttributeName[] {
		AttributeName.ID,
		AttributeName.CLASS,
		AttributeName.NAME,
		AttributeName.TYPE,
		AttributeName.SIZE,
		AttributeName.ROWS,
		AttributeName.COLS,
		AttributeName.STYLE
	};
}
