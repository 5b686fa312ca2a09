package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;

import java.io.Serializable;
import java.util.List;

/**
 * Describes a performance counter: the metric it measures, how its samples are stored and how a
 * monitor builds the counter that measures it. Descriptors are identified by their
 * MetricDefinition.
 */
public interface CounterDescriptor extends Serializable {

    /**
     * @return the metric this counter measures
     */
    MetricDefinition getMetricDefinition();

    /**
     * @return the sample type the counter's values are stored as, unless changed later
     */
    DataSampleType getPreferredDataSampleType();

    /**
     * Builds the counter that measures this descriptor on the given monitor.
     *
     * @return the counter, or null if this descriptor cannot be measured by that monitor
     */
    DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException;

    /**
     * @return the Windows performance counter paths this descriptor reads on the given monitor
     */
    List<String> getWindowsPaths(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException;

    /**
     * @return the key of this counter in an HTTP monitor's reply, or null if it has none
     */
    String getHttpKey();
}
