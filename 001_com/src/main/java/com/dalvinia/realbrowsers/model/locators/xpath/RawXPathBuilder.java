/*
 * Builds an absolute XPath by walking up parent links and joining, for each element, its tag with
 * its 1-based position among same-tag siblings. getXPathForNode recurses upward, and buildNodePath
 * produces one step. Because the recursion calls the overridable getXPathForNode, a subclass
 * override applies at every level of the climb.
 */
package com.dalvinia.realbrowsers.model.locators.xpath;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.recording.events.Element;

public class RawXPathBuilder implements XPathBuilder {

	public WeightedXPath getXPath(Element element) {
		return getXPathForNode(element, 0);
	}

	protected WeightedXPath getXPathForNode(Element element, int distance) {
        // A root element, or one whose parent lists no children, ends the path as /tag and keeps
        // the distance it was given.
        if (element.parentElement == null  ||  element.parentElement.children == null) {
			return new WeightedXPath(distance, "/" + element.getTagName().toString());
        }

		final String path_for_node = buildNodePath(element, element.parentElement.children);
		if (path_for_node == null) {
			Debug.log.out("RawXPathBuilder.getXPath() - unable to generate raw XPath. This implies the DOM snippet is invalid!");
			return null;
		}

		final WeightedXPath sub_path = getXPathForNode(element.parentElement, distance);
		if (sub_path == null)
			return null;

		// The distance counts steps below the root: html > body > div gives /html/body/div with
		// distance 2.
		return new WeightedXPath(sub_path.getDistance() + 1, sub_path.getXPath() + "/" + path_for_node);
	}

	/**
	 * Counts earlier siblings with the same tag and omits the index when it is 1, so the first div
	 * reads div and the second reads div[2]. Returns null if the target, matched by identity, is
	 * not among the siblings.
	 */
	protected String buildNodePath(final Element target, final Element[] siblings) {
		int element_index = 1;

		for (int i = 0; i < siblings.length; i++) {
			// Found self in siblings
			if (siblings[i] == target) {
				String path = target.getTagName().toString();
				if (element_index > 1)
					path += "[" + element_index + "]";
				return path;

				// Found a sibling to self in tree
			} else if (siblings[i].getTagName().equals(target.getTagName()))
				element_index++;
		}

		return null;
	}

}
