/*
 * Builds CSS selector locators for a recorded element in three passes, appended in this order: tag
 * plus each class, tag plus each remaining non-empty attribute value, then the path selectors from
 * CssSelectorPathSuggestor. Id, class and name are kept out of the attribute pass by
 * IGNORED_ATTRIBUTES, and classes already have their own pass. Each selector string is stored as
 * bytes in a fixed value source.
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

public class CssSelectorLocatorFactory implements LocatorFactory {

	public List<ElementLocator> createLocators(Element element ) {
		final List<ElementLocator> locators = new ArrayList<ElementLocator>();

		// CSS class only selectors
		{
			final String css_classes = element.attributes.get("class");
			if (css_classes != null) {
				final StringTokenizer tokenizer = new StringTokenizer(css_classes, " ");
				while (tokenizer.hasMoreTokens()) {
					final String css_class = tokenizer.nextToken();
					// For tag "div" and class "menu" this gives "div.menu".
					final String selector = element.getTagName() + "." + css_class;
					locators.add(new ElementCssSelectorLocator(new FixedValueSource<byte[]>(selector.getBytes())));
				}
			}
		}

		// Other attribute css selectors
		{
			// Each key is wrapped in an AttributeName and looked up in IGNORED_ATTRIBUTES. Because
			// the names go through a HashSet, the attribute locators come out in hash order, not
			// in the element's attribute order.
			final Set<String> attribute_names = new HashSet<String>();
			for (String attribute_name : element.attributes.keySet())
				if (ArrayUtils.indexOf(IGNORED_ATTRIBUTES, new AttributeName(attribute_name)) < 0)
					attribute_names.add(attribute_name);

			for (String attribute_name : attribute_names) {
				final String attribute_value = element.attributes.get(attribute_name);
				if (attribute_value.length() > 0) {
					// Backslashes are doubled before quotes are escaped, so the backslash added
					// for a quote is not doubled again; a title of a'b gives input[title='a\'b'].
					String selector = element.getTagName() + "[" + attribute_name + "='" + attribute_value.replace("\\", "\\\\").replace("'", "\\'") + "']";
					locators.add(new ElementCssSelectorLocator(new FixedValueSource<byte[]>(selector.getBytes())));
				}
			}
		}

		{
			final List<String> css_selector_paths = CssSelectorPathSuggestor.suggestCssSelectorPaths(element);
			for (String css_selector_path: css_selector_paths)
				locators.add(new ElementCssSelectorLocator(new FixedValueSource<byte[]>(css_selector_path.getBytes())));
		}

		return locators;
	}

	/**
	 * Attributes left out of the attribute pass, matched by AttributeName equality against each
	 * attribute key.
	 */
	static public AttributeName[] IGNORED_ATTRIBUTES = new AttributeName[] {
		AttributeName.ID,
		AttributeName.CLASS,
		AttributeName.NAME
	};

}
