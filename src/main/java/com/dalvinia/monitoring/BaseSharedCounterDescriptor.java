/*
 * Adds a fixed preferred sample type to a descriptor. The protected constructor copies both the
 * definition and the type from another descriptor.
 */
package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;

public abstract class BaseSharedCounterDescriptor extends BaseCounterDescriptor {

    protected BaseSharedCounterDescriptor(CounterDescriptor similar) {
        this(similar.getMetricDefinition(), similar.getPreferredDataSampleType());
    }

    public BaseSharedCounterDescriptor(MetricDefinition md, DataSampleType type)
    {
        super(md);
        // Checked after super(md), so a null definition is reported before a null type.
        if (type == null) {
            throw new NullPointerException();
        }
        _type = type;
    }

    public DataSampleType getPreferredDataSampleType() {
        return _type;
    }

    private final DataSampleType _type;
    private static final long serialVersionUID = 4522157811289371449L;
}
