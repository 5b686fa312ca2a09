package com.dalvinia.realbrowsers.model.locators.xpath;

import com.dalvinia.realbrowsers.recording.events.Element;

/**
 * One strategy for building an XPath to a recorded element.
 */
public interface XPathBuilder
{
	/**
	 * @return the XPath with its weight, or {@code null} if this strategy cannot build one
	 */
	public WeightedXPath getXPath(Element element);
}
