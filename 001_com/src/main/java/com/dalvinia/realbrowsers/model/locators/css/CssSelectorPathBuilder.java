/*
 * Builds a CSS child-combinator path from an element up to its topmost recorded ancestor, using
 * only tag names at each level.
 */
package com.dalvinia.realbrowsers.model.locators.css;

import com.dalvinia.realbrowsers.recording.events.Element;

public class CssSelectorPathBuilder implements CssSelectorBuilder {
	
	public WeightedCssSelector getCssSelector(Element element) {
		return getCssSelectorPathForNode(element, 0);
	}
	
	
	/**
	 * Recurses upward, and the root (no parent or no recorded children) yields its bare tag at the
	 * given distance. Each level adds one, so html, body, div gives distance 2 and "html > body >
	 * div".
	 */
	protected WeightedCssSelector getCssSelectorPathForNode(Element element, int distance) {

		if (element.parentElement == null || element.parentElement.children == null) {
			return new WeightedCssSelector(distance, element.getTagName().toString());
		}
		// Null when the element is not among its parent's recorded children, which aborts the
		// whole path.
		String path_for_node = buildNodePath(element, element.parentElement.children);
		if (path_for_node == null) {
			return null;
		}
		WeightedCssSelector sub_path = getCssSelectorPathForNode(element.parentElement, distance); 
		if (sub_path == null) {
			return null;
		}
		return new WeightedCssSelector(sub_path.getDistance() + 1, sub_path.getCssSelector() + " > " + path_for_node);

	}
	
	protected String buildNodePath(Element target, Element[] siblings) {
		for (int i = 0; i < siblings.length; i++) {
			// Identity comparison, not equals, so the child must be the very same recorded object.
			if (siblings[i] == target) {
				return target.getTagName().toString();
			}
		}
		return null;
	}
}
