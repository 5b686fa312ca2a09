package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * Renders metric values as plain text, for display in the user interface.
 */
public class PlainContext extends MetricRenderingContext
{
    public static final PlainContext INSTANCE = new PlainContext();
}
