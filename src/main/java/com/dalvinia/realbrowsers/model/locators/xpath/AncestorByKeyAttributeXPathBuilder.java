package com.dalvinia.realbrowsers.model.locators.xpath;

import com.dalvinia.realbrowsers.recording.events.Element;

public class AncestorByKeyAttributeXPathBuilder extends RawXPathBuilder {
    public AncestorByKeyAttributeXPathBuilder(String key_attribute_name) {
        _key_attribute_name = key_attribute_name;
    }

    public WeightedXPath getXPath(Element element) {
        if (element.parentElement != null) {
            WeightedXPath path = getXPathForNode(element.parentElement, 0);
            if (path != null) {
                return new WeightedXPath(path.getDistance() + 1, path
                        .getXPath()
                        + "/"
                        + buildNodePath(element,
                                element.parentElement.children));
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    protected WeightedXPath getXPathForNode(Element element, int distance) {
        String value = element.getAttribute(_key_attribute_name);
        if (value != null) {
            return new WeightedXPath(distance, "//*[@" + _key_attribute_name
                    + "=\"" + value + "\"]");
        } else if (element.parentElement == null) {
            /* reached the top of the DOM without finding the key attribute */
            return null;
        } else {
            // The base method builds this node's step and recurses into the parent through this
            // override, adding one to the distance per level.
            return super.getXPathForNode(element, distance);
        }
    }

    private String _key_attribute_name;
}
