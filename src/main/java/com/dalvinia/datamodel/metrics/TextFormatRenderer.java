package com.dalvinia.datamodel.metrics;

import java.text.Format;

/**
 * Renders numbers with a given {@link Format}, e.g. a percent format.
 */
public class TextFormatRenderer extends MetricRenderer
{
    public TextFormatRenderer(Format format)
    {
        _format = format;
    }

    @Override
    protected String performTypesafeRender(Object metric, MetricRenderingContext context)
    {
        // Formats are not thread safe.
        synchronized (_format)
        {
            return _format.format(metric);
        }
    }

    @Override
    protected Class<?> getRequiredMetricType()
    {
        return Number.class;
    }

    private final Format _format;
}
