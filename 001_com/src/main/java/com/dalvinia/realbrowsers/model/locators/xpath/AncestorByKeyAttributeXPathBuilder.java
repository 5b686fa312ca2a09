/*
 * Anchors an XPath on the nearest ancestor that carries a key attribute, then descends to the
 * element by tag steps. getXPath starts the climb at the parent, so the element's own key
 * attribute is never used. The getXPathForNode override stops at the first ancestor having the
 * attribute, and it returns null when the root is reached without one.
 */
package com.dalvinia.realbrowsers.model.locators.xpath;

import com.dalvinia.realbrowsers.recording.events.Element;

public class AncestorByKeyAttributeXPathBuilder extends RawXPathBuilder {
    public AncestorByKeyAttributeXPathBuilder(String key_attribute_name) {
        _key_attribute_name = key_attribute_name;
    }

    public WeightedXPath getXPath(Element element) {
        if (element.parentElement != null) {
            final WeightedXPath weighted_sub_path = getXPathForNode(element.parentElement, 0);
            if (weighted_sub_path != null) {
                final String node_path = buildNodePath(element, element.parentElement.children);
                return new WeightedXPath(weighted_sub_path.getDistance() + 1, weighted_sub_path.getXPath() + "/" + node_path);
            }
        }
        return null;
    }

    protected WeightedXPath getXPathForNode(Element element, int distance) {
        final String attribute_value = element.getAttribute(_key_attribute_name);
        if (attribute_value != null)
            return new WeightedXPath(distance, "//*[@" + _key_attribute_name + "=\"" + attribute_value + "\"]");

        if (element.parentElement == null)
            return null;

        // The superclass step recurses through the overridable method, so this check runs again
        // for each ancestor on the way up.
        return super.getXPathForNode(element, distance);
    }

    private String _key_attribute_name;
}
