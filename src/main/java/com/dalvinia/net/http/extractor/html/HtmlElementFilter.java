package com.dalvinia.net.http.extractor.html;

import com.dalvinia.util.parsing.html.Element;

/**
 * Decides which HTML elements an extraction looks at.
 */
public interface HtmlElementFilter {

	boolean accept(Element element);
}
