/*
 * Builds a child-combinator CSS path by walking from an element up through its parents to the
 * root, adding one to the distance at each step. AncestorByKeyAttributeCssSelectorBuilder
 * overrides the walk to stop at a keyed ancestor.
 */
package com.dalvinia.realbrowsers.model.locators.css;

import com.dalvinia.realbrowsers.recording.events.Element;

/**
 * Builds a CSS Selector path from the actual HTML path.
 *
 */
public class CssSelectorPathBuilder implements CssSelectorBuilder
{
	public CssSelectorPathBuilder()
	{
	}

	@Override
	public WeightedCssSelector getCssSelector(Element element)
	{
		return getCssSelectorPathForNode(element, 0);
	}

	protected WeightedCssSelector getCssSelectorPathForNode(Element element, int distance)
	{
		Element parent = element.parentElement;
		
		// For html > body > div, html yields "html" at distance 0, body yields "html > body" at 1,
		// and div yields "html > body > div" at 2.
		if ((parent == null) || (parent.children == null))
			return new WeightedCssSelector(distance, element.getTagName().toString());

		String path_for_node = buildNodePath(element, parent.children);
		if (path_for_node == null)
			return null;
		
		WeightedCssSelector sub_path = getCssSelectorPathForNode(parent, distance);
		if (sub_path == null)
			return null;
		
		return new WeightedCssSelector(sub_path.getDistance() + 1, 
					sub_path.getCssSelector() + " > " + path_for_node);
	}

	/**
	 * Matches by identity, not equality; if the target is absent from its parent's children, null
	 * propagates and no selector is produced.
	 */
	protected String buildNodePath(Element target, Element[] siblings)
	{
		for (int i = 0; i < siblings.length; i++)
		{
			if (siblings[i] == target)
				return target.getTagName().toString();
		}
		
		return null;
	}
}
