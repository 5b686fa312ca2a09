package com.dalvinia.net.http.extractor.html;

import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.Element;

/**
 * Decides whether a region extracted from an element is accepted.
 */
public interface HtmlElementExtractionValidator {

	boolean accept(Element element, Region result);
}
