package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * Renders metric values for a CSV file: strings quoted, numbers without grouping.
 */
public class CsvContext extends MetricRenderingContext
{
    public static final CsvContext INSTANCE = new CsvContext();

    private CsvContext()
    {
    }
}
