/*
 * Describes a counter derived from other counters through base, scalar and cursor parameters, and
 * creates a DependantDataCounter for a given monitor from them.
 */
package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;

public class DependantCounterDescriptor extends BaseSharedCounterDescriptor {

    public DependantCounterDescriptor(MetricDefinition def, DataSampleType type, double base, double scalar, int cursor, CounterDescriptor[] descriptors)
    {
        super(def,type);
        // Validation runs when the descriptor is built, so bad parameters fail here rather than
        // when a counter is created.
        DependantDataCounter.validateArguments(base,scalar,cursor,descriptors);
        _base = base;
        _scalar = scalar;
        _cursor = cursor;
        // Keeps the array reference as given, so every counter created from this descriptor
        // receives that same array.
        _descriptors = descriptors;
    }

    public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException
    {
        return new DependantDataCounter(monitor,this,_base,_scalar,_cursor,_descriptors);
    }

    private final double _base;
    private final double _scalar;
    private final int _cursor;
    private final CounterDescriptor[] _descriptors;
    private static final long serialVersionUID = 2386341979122879994L;
}
