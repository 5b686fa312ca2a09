/*
 * Pairs a CSS selector with its distance in element steps from its anchor, and orders selectors by
 * that distance, smallest first.
 */
package com.dalvinia.realbrowsers.model.locators.css;

public class WeightedCssSelector implements Comparable {
		
	public WeightedCssSelector(int distance, String selector) {
			super();
			_distance = distance;
			_selector = selector;
		}


		public String getCssSelector() {
			return _selector;
		}


		public int getDistance() {
			return _distance;
		}


		public int compareTo(Object o) {
			if (o instanceof WeightedCssSelector) {
				// Any other type throws, so only lists of this class can be sorted.
				return new Integer(_distance).compareTo(((WeightedCssSelector)o)._distance);
			} else {
				throw new IllegalArgumentException("Can't compare to a " + o.getClass().getSimpleName());
			}
		}


		private int _distance;
		private String _selector;
}
