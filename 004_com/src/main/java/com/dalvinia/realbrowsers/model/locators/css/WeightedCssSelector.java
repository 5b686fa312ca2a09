/*
 * Pairs a CSS selector string with an integer distance, and orders instances by that distance so
 * the smallest sorts first.
 */
package com.dalvinia.realbrowsers.model.locators.css;

public class WeightedCssSelector implements Comparable
{
	private int _distance;
	private String _selector;

	public WeightedCssSelector(int distance, String selector)
	{
		_distance = distance;
		_selector = selector;
	}

	public String getCssSelector()
	{
		return _selector;
	}

	public int getDistance()
	{
		return _distance;
	}

	/**
	 * Compares distances numerically, ascending; any other type throws IllegalArgumentException,
	 * and null throws NullPointerException from getClass.
	 */
	@Override
	public int compareTo(Object obj)
	{
		if (obj instanceof WeightedCssSelector)
			return new Integer(_distance).compareTo(Integer.valueOf(((WeightedCssSelector) obj)._distance));

		throw new IllegalArgumentException("Can't compare to a " + obj.getClass().getSimpleName());
	}
}
