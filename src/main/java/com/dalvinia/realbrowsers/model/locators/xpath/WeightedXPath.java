/*
 * Pairs an XPath string with an integer distance and orders instances by that distance, lower
 * first; the builders set the distance from path steps or sibling hops.
 */
package com.dalvinia.realbrowsers.model.locators.xpath;

public class WeightedXPath implements Comparable {

    public WeightedXPath(int distance, String xpath) {
        _distance = distance;
        _xpath = xpath;
    }

    public String getXPath() {
        return _xpath;
    }

    public int getDistance() {
        return _distance;
    }

    public int compareTo(Object o) {
        if (o instanceof WeightedXPath) {
            return new Integer(_distance)
                    .compareTo(((WeightedXPath) o)._distance);
        } else {
            // Comparing with any other type throws.
            throw new IllegalArgumentException("Can't compare to a "
                    + o.getClass().getSimpleName());
        }
    }

    private String _xpath;
    private int _distance;
}
