package com.dalvinia.realbrowsers.model.locators.css;

import com.dalvinia.realbrowsers.recording.events.Element;

/**
 * One strategy for building a CSS selector to a recorded element.
 */
public interface CssSelectorBuilder
{
	/**
	 * @return the selector with its weight, or {@code null} if this strategy cannot build one
	 */
	public WeightedCssSelector getCssSelector(Element element);
}
