package com.dalvinia.net.http.extractor.html;

import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.ElementVisitor;

/**
 * Extracts a region (e.g. an attribute value) from an HTML element; null when the element
 * holds none.
 */
public interface HtmlElementExtractor extends ElementVisitor<Region> {
}
