/*
 * Runs two ancestor-anchored builders, keyed by the id and name attributes, drops any null result,
 * and returns the selectors ordered by distance, shortest first.
 */
package com.dalvinia.realbrowsers.model.locators.css;

import com.dalvinia.realbrowsers.recording.events.AttributeName;
import com.dalvinia.realbrowsers.recording.events.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CssSelectorPathSuggestor {
	
	public static List<String> suggestCssSelectorPaths(Element element) {
		List<WeightedCssSelector> weigthed_selectors = new ArrayList<WeightedCssSelector>();
		for (CssSelectorPathBuilder builder: BUILDERS) {
			WeightedCssSelector xpath = builder.getCssSelector(element);
			if (xpath != null) {
				weigthed_selectors.add(xpath);
			}
		}
		// Collections.sort is stable, so when distances tie the id selector stays ahead of the
		// name selector.
		Collections.sort(weigthed_selectors);
		List<String> selectors = new ArrayList<String>();
		for (WeightedCssSelector xpath: weigthed_selectors) {
			selectors.add(xpath.getCssSelector());
		}
		return selectors;
	}
	/**
	 * Shared static list, filled once when the class loads; its order sets the tie-breaking above.
	 */
	private static List<CssSelectorPathBuilder> BUILDERS = new ArrayList<CssSelectorPathBuilder>();
	static {
		BUILDERS.add(new AncestorByKeyAttributeCssSelectorBuilder(AttributeName.ID.toString()));
		BUILDERS.add(new AncestorByKeyAttributeCssSelectorBuilder(AttributeName.NAME.toString()));
	}
	
}
