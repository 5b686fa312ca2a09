package com.dalvinia.realbrowsers.model.locators.xpath;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.recording.events.Element;

public class NearestSiblingByKeyAttributeXPathBuilder extends RawXPathBuilder {
    public NearestSiblingByKeyAttributeXPathBuilder(String key_attribute_name) {
        _key_attribute_name = key_attribute_name;
    }

    public WeightedXPath getXPath(Element element) {
        return getXPathForNode(element, 0);
    }

    protected WeightedXPath getXPathForNode(Element element, int distance) {
        if (element.parentElement == null) {
            return null;
        } else {
            /* see if any siblings have a key attribute we can work with ... */
            Element[] siblings = element.parentElement.children;
            /* first find own index */
            int own_index = -1;
            // The match is by object identity, not by equality.
            for (int i = 0; i < siblings.length; i++) {
                if (siblings[i] == element) {
                    own_index = i;
                }
            }
            if (own_index == -1) {
                Debug.log.out("NearestSiblingIdXPathBuilder.getXPathForNode() - Unable to find self among siblings ?!?");
                return null;
            }
            // The search moves outward one step at a time and checks left before right, so a left
            // sibling wins ties; from index 2 of 5 it checks 1, 3, 0, 4.
            for (int sibling_distance = 1; sibling_distance < siblings.length; sibling_distance++) {
                /* look at left sibling */
                String value = getSiblingValue(siblings, own_index
                        - sibling_distance);
                if (value == null) {
                    /* look at right sibling */
                    value = getSiblingValue(siblings, own_index
                            + sibling_distance);
                }
                if (value != null) {
                    // The step back down counts earlier siblings of the same tag, e.g. li[3] for
                    // the third li.
                    String path_from_parent = buildNodePath(element, siblings);
                    return new WeightedXPath(distance + sibling_distance, "//*"
                            + "[@" + _key_attribute_name + "=\"" + value + "\"]"
                            + "/../" + path_from_parent);
                }
            }
            // When no sibling has the attribute, which includes an only child, the result is null.
            return null;
        }
    }

    /**
     * Out-of-range indexes give null, so the search loop can probe past either end of the sibling
     * array.
     */
    private String getSiblingValue(Element[] siblings, int sibling_index) {
        if (sibling_index >= 0 && sibling_index < siblings.length) {
            return siblings[sibling_index].getAttribute(_key_attribute_name);
        } else {
            return null;
        }
    }

    private String _key_attribute_name;
}
