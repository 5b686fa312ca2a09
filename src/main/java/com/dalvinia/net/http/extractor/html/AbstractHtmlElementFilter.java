package com.dalvinia.net.http.extractor.html;

import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.Element;

/**
 * Convenience class that implements {@link HtmlElementExtractionValidator} interface and provides
 * default implementation of
 * {@link HtmlElementExtractionValidator#accept(com.dalvinia.util.parsing.html.Element, com.dalvinia.util.parsing.Region)}
 * method.
 */
abstract class AbstractHtmlElementFilter implements HtmlElementFilter, HtmlElementExtractionValidator
{

    /**
     * Delegates to {@link HtmlElementFilter#accept(Element)} implemented
     * in subclass. The second (region) parameter is ignored.
     */
    @Override
    public boolean accept(Element element, Region result)
    {
        // Because this ignores the extracted region, a subclass accepts or rejects an element the
        // same way whether it is used as a filter or as a validator.
        return accept(element);
    }

}
