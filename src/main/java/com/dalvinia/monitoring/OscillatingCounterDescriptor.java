/*
 * Describes the simulated metric for any monitor. It asks for double samples and produces an
 * OscillatingCounter bound to this descriptor.
 */
package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;

/**
 * Simulated metric oscillating between 0 and 100 once per minute.
 */
public class OscillatingCounterDescriptor extends BaseCounterDescriptor
{
    public OscillatingCounterDescriptor(MetricDefinition md)
    {
        super(md);
    }

    private static final long serialVersionUID = -5428604413465098567L;

    public DataSampleType getPreferredDataSampleType()
    {
        // Double, because the cosine-based values are fractional.
        return DataSampleType.DOUBLE_TYPE;
    }

    public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor)
                                                                                     throws PerformanceMonitorException
    {
        return new OscillatingCounter(monitor, this);
    }
}
