/*
 * Presents any CounterDescriptor as a PredefinedCounterDescriptor. The metric definition and
 * preferred sample type are copied once at construction. Counter creation, Windows paths and the
 * HTTP key are forwarded to the wrapped descriptor on each call.
 */
package com.dalvinia.monitoring;

import java.util.List;

class PredefinedCounterAdapter
    extends PredefinedCounterDescriptor
{   
    private final transient CounterDescriptor _descriptor;
    
    public PredefinedCounterAdapter(CounterDescriptor cd)
    {
        // cd must be non-null, since it is dereferenced before the superclass is initialised.
        super(cd.getMetricDefinition(), cd.getPreferredDataSampleType());
        _descriptor = cd;
    }

    @Override
    public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException
    {
        return _descriptor.createPreferredCounterFor(monitor);
    }

    @Override
    public List<String> getWindowsPaths(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException
    {
        return _descriptor.getWindowsPaths(monitor);
    }
    
    @Override
    public String getHttpKey()
    {
        return _descriptor.getHttpKey();
    }
}
