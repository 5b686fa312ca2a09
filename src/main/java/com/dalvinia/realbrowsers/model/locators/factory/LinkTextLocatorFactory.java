/*
 * Finds the link enclosing a recorded element and makes one link-by-text locator from it. It walks
 * up from the element through its parents and remembers the most recent non-null text. It stops at
 * the first a element reached once some text has been seen, and it trims spaces, tabs and line
 * breaks from that text. If no a element is reached with text, the list is empty.
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.LinkByTextLocator;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.realbrowsers.recording.events.ElementTag;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.util.StringUtils;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

public class LinkTextLocatorFactory implements LocatorFactory {

	/*
	 * Return text for parent a
	 */
	public List<ElementLocator> createLocators(Element element ) {
		final List<ElementLocator> locators = new ArrayList<ElementLocator>();
		String text = null;
		Element current = element;

		// Find the first text node, return first a with text
		// Ex return A when document has this form:
		// .. 0 - A
		// ... 1 - IMG
		// ... 2 - TEXT
		while(current != null)
		{
			// Text on an outer element replaces text found lower down, so an a with its own text
			// uses that text rather than a descendant's.
			if (current.text != null) {
				text = current.text;
			}

			// An a reached before any text is seen is passed over, and the climb continues
			// outward.
			if (ElementTag.A.equals(current.getTagName()) && text != null) {
				final String stripped_text = StringUtils.trimChars(text, new char[] {' ','\t','\r','\n'});
				locators.add(new LinkByTextLocator(new FixedValueSource<>(stripped_text.getBytes())));
				return locators;
			}

			current = current.parentElement;
		}

		return locators;
	}

	/**
	 * Decodes HTML entities in the text with the shared HTML entity decoder.
	 */
	private String decodeHtmlEscapes(String text)
	{
		final CharBuffer buffer = CharBuffer.wrap(text);
		return EntityDecoder.getHTMLEntityDecoder().toDecodedForm(buffer).toString();
	}
}
