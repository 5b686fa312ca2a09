package com.dalvinia.datamodel.metrics;

/**
 * A metric value that is not a Number itself but has a numeric value, e.g. to plot it on a chart
 * axis.
 */
public interface NumericMetric
{
    Number getValue();
}
