package com.dalvinia.realbrowsers.model.locators.css;

import com.dalvinia.realbrowsers.recording.events.Element;

/**
 * Creates a CSS selector that utilizes any ancestor identified by a Key Attribute (such as "id" or "name" or some 
 * other unique key).
 */
public class AncestorByKeyAttributeCssSelectorBuilder extends CssSelectorPathBuilder
{
	private String _key_attribute_name;

	public AncestorByKeyAttributeCssSelectorBuilder(String key_attribute_name)
	{
		_key_attribute_name = key_attribute_name;
	}

	@Override
	public WeightedCssSelector getCssSelector(Element element)
	{
		// The search starts at the parent, so the element's own key attribute is never used.
		Element parent = element.parentElement;

		// Find a path through a keyed ancestor, then append this element's own step.
		if (parent != null)
		{
			WeightedCssSelector path = getCssSelectorPathForNode(parent, 0);
			
			if (path != null)
				return new WeightedCssSelector(path.getDistance() + 1, 
						path.getCssSelector() + " > " + (parent.children != null
								? buildNodePath(element, parent.children)
								: element.getTagName()));
		}

		return null;
	}

	@Override
	protected WeightedCssSelector getCssSelectorPathForNode(Element element, int distance)
	{
		String attribute_value = element.getAttribute(_key_attribute_name);

		// A keyed element ends the upward search. Example: key "id" on a div with id "main" gives
		// div[id="main"].
		if (attribute_value != null)
			return new WeightedCssSelector(distance, element.getTagName() + "[" + _key_attribute_name + "=\"" + attribute_value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"]");
		
		/*
		 * DO NOT SEEK UP IF WE HAVE HIT THE TOP!
		 */
		if (element.parentElement == null)
			return null;
		else
			return super.getCssSelectorPathForNode(element, distance);
	}
}
