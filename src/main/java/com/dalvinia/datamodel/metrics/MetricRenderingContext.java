package com.dalvinia.datamodel.metrics;

/**
 * The medium that a metric value is rendered for. A {@link MetricRenderer} chooses its
 * format by the kind of context it is given: plain text, CSV or a report page.
 */
public abstract class MetricRenderingContext
{
}
