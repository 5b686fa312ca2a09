package com.dalvinia.datamodel.metrics;

import java.io.Serializable;

/**
 * One sample within a {@link IMetricSet}: the values of the metrics of a set, taken at the same
 * time, by index of their {@link MetricDefinition}.
 */
public interface ISample extends Serializable
{
    ISample shallowCopy();

    Object getMetric(int index);

    void setMetric(int index, Object value);

    void setOptionalMetric(int index, Object value);

    void expand(Object value);

    void trim(int index);
}
