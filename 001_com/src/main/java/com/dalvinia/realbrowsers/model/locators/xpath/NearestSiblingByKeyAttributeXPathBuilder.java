package com.dalvinia.realbrowsers.model.locators.xpath;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.recording.events.Element;

/*
 * // BEFORE
 * //*[@id="header_usernameid"]
 *
 * // AFTER
 * //*[@id="header_passwordid"]/../input
 */
public class NearestSiblingByKeyAttributeXPathBuilder extends RawXPathBuilder {

    public NearestSiblingByKeyAttributeXPathBuilder(String key_attribute_name) {
        _key_attribute_name = key_attribute_name;
    }

    public WeightedXPath getXPath(Element element) {
        return getXPathForNode(element, 0);
    }

    protected WeightedXPath getXPathForNode(Element element, int distance) {

        if (element.parentElement == null)
            return null;
        final Element[] siblings = element.parentElement.children;
        // Siblings are matched by identity, and the loop does not stop early, so the last matching
        // index is kept.
        int own_index = -1;
        for (int i=0; i < siblings.length; i++)
            if (siblings[i] == element)
                own_index = i;

        // An index of -1 means the parent's children do not include this element, so no relative
        // path can be built.
        if (own_index == -1)
        {
            Debug.log.out("NearestSiblingIdXPathBuilder.getXPathForNode() - Unable to find self among siblings ?!?");
            return null;
        }

        // Look for nearby siblings carrying the key attribute
        for (int sibling_distance = 1; sibling_distance < siblings.length; sibling_distance++) {
            String value = getSiblingValue(siblings, own_index - sibling_distance);
            if (value == null)
                value = getSiblingValue(siblings, own_index + sibling_distance);

            if (value != null) {
                final String path_from_parent = buildNodePath(element, siblings);
                // getXPath passes distance 0, so the weight equals the sibling distance.
                return new WeightedXPath(distance + sibling_distance, "//*[@" + _key_attribute_name + "=\"" + value + "\"]/../" + path_from_parent);
            }

        }

        return null;

    }

    /**
     * Indexes outside the array count as no value, which lets the search run past either end of
     * the sibling list.
     */
    private String getSiblingValue(Element[] elements, int index) {
        if (index >= 0  &&  index < elements.length)
            return elements[index].getAttribute(_key_attribute_name);
        else
            return null;
    }

    private String _key_attribute_name;
}
