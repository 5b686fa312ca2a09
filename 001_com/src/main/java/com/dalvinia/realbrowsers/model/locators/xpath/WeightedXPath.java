/*
 * Pairs an XPath string with a distance weight, and ordering compares distance only.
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

	/**
	 * Comparing with any other type throws IllegalArgumentException, and a null argument fails on
	 * getClass.
	 */
	public int compareTo(Object o) {
		if (o instanceof WeightedXPath)
			return new Integer(_distance).compareTo(((WeightedXPath)o)._distance);
		else
			throw new IllegalArgumentException("Can't compare to a " + o.getClass().getSimpleName());
	}

	private int _distance;
	private String _xpath;
}
