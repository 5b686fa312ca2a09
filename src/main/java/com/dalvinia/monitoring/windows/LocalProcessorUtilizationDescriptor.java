/*
 * Describes the CPU percentage metric. It offers the local utilization counter only when the
 * monitor is a WindowsMonitorImp whose PDH host name is null; otherwise it returns null.
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.DataSampleType;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

class LocalProcessorUtilizationDescriptor extends PredefinedCounterDescriptor
{

    LocalProcessorUtilizationDescriptor()
    {
        super(PredefinedMetricDefinition.CPU_PCT, DataSampleType.INT_TYPE);
    }
    
    @Override
    public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor)
    throws PerformanceMonitorException
    {
        if (monitor instanceof WindowsMonitorImp) {
            final String host = ((WindowsMonitorImp)monitor).getPdhHostName();
            if (host == null) { // local system only
                return new LocalProcessorUtilizationCounter(monitor, this);
            }
        }
        return null;
    }
    
    private static final long serialVersionUID = -2322113028033256108L;
}
