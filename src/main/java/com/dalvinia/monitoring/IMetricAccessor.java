package com.dalvinia.monitoring;

/**
 * Reads the last sampled value of one metric of a performance monitor.
 */
public interface IMetricAccessor
{
    /** @return the last value of the metric */
    Number getLastValue() throws SampleDefinitionChangedException;

    /** @return the last value of the metric as a double */
    double getLastDoubleValue() throws SampleDefinitionChangedException;
}
