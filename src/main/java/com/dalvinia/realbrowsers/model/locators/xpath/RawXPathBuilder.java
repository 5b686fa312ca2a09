package com.dalvinia.realbrowsers.model.locators.xpath;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.recording.events.Element;

/**
 * Builds an absolute XPath for an element by walking up through its parents.
 * 
 */

public class RawXPathBuilder implements XPathBuilder {
    public WeightedXPath getXPath(Element element) {
        return getXPathForNode(element, 0);
    }

    protected WeightedXPath getXPathForNode(Element element, int distance) {
        // A parent whose children array is null also makes this element the top, giving a single
        // step such as "/html".
        if (element.parentElement == null
                || element.parentElement.children == null) {
            /* we've reached the TOP - this is leg one of the recursion */
            return new WeightedXPath(distance, "/"
                    + element.getTagName().toString());
        } else {
            // Null here means the element is not among its parent's children.
            String path_for_node = buildNodePath(element,
                    element.parentElement.children);
            if (path_for_node == null) {
                Debug.log.out("RawXPathBuilder.getXPath() - unable to generate raw XPath. This implies the DOM snippet is invalid!");
                return null;
            }
            /* Now walk up the tree to produce the rest of it */
            WeightedXPath sub_path = getXPathForNode(element.parentElement,
                    distance);
            if (sub_path == null) {
                return null;
            } else {
                return new WeightedXPath(sub_path.getDistance() + 1, sub_path
                        .getXPath() + "/" + path_for_node);
            }
        }
    }

    /**
     * Builds the path item for the given node from an XPath perspective.
     * 
     * @param target
     *            Node to build path element for
     * @param siblings
     *            nodes to compare to
     * @return String XPath item. Example: span[2]
     */
    protected String buildNodePath(Element target, Element[] siblings) {
        // XPath positions are 1-based and count only same-tag siblings before the target. For
        // children span, div, span, the third gives "span[2]", and a first occurrence gets no
        // index.
        int element_index = 1;
        for (int i = 0; i < siblings.length; i++) {
            // Matching is by identity, not equals.
            if (siblings[i] == target) {
                String path = target.getTagName().toString();
                if (element_index > 1) {
                    path += ( "[" + element_index + "]");
                }
                return path;
            }
            if (siblings[i].getTagName().equals(target.getTagName())) {
                element_index += 1;
            }
        }
        /* found nothing */
        return null;
    }

}
