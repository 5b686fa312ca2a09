/*
 * Reports local processor utilization as a percentage. It takes the change in system idle time
 * since the last sample, scales it against elapsed nanoTime times the processor count, and
 * subtracts from 100. The constructor requires an XPSystem and takes a baseline sample. After
 * reset, the next stored sample is NaN, and its computation becomes the new baseline.
 */
package com.dalvinia.monitoring.windows;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.XPSystem;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

import java.io.IOException;
import java.nio.ByteBuffer;

class LocalProcessorUtilizationCounter extends DataCounter
{
    public LocalProcessorUtilizationCounter(final SystemPerformanceMonitorImp monitor,
                                     final CounterDescriptor counter)
    throws PerformanceMonitorException
    {
        super(monitor, counter);
        try
        {
            // A ClassCastException means the system object is not an XPSystem; it is turned into a
            // PerformanceMonitorException.
            _system = (XPSystem) SystemFactory.getInstance().getSystem();
        }
        catch (ClassCastException cce)
        {
            throw new PerformanceMonitorException("Unable to add windows processor counter to pre-XP system");
        }
        _processor_count = _system.getProcessorCount();
        // Leaves the last time and usage set and clears the reset flag, so the first stored sample
        // already has a real baseline.
        computeUtilization(); // initialize the last collection time and usage
    }
    
    protected void storeValueInBuffer(final ByteBuffer buffer)
    throws PerformanceMonitorException
    {
        // The flag is read first because computeUtilization clears it.
        final boolean nullify = _force_reset;
        double sample = computeUtilization();
        if (nullify) {
            sample = Double.NaN;
        }
        _type.store(sample, buffer);
    }
    
    private double computeUtilization() throws PerformanceMonitorException
    {
        final long spent;
        try
        {
            spent = _system.getSystemIdleTime();
        }
        catch (IOException ex)
        {
            throw new PerformanceMonitorException("Error querying cpu time", ex);
        }
        final long now = System.nanoTime();
        // With idle up by 5,000,000, 1,000,000,000 ns elapsed and 2 processors, this gives 100 -
        // 50,000,000,000 / 2,000,000,000 = 75.
        final double utilization = 100.0 - 10000.0 * (spent - _last_collection_usage) /
                                                ((now - _last_collection_time_nt) * _processor_count);
        _last_collection_time_nt = now;
        _last_collection_usage = spent;
        _force_reset = false;
        return utilization;
    }
    
    @Override
    protected void reset() throws PerformanceMonitorException
    {
        // Makes the next stored value NaN while still advancing the baseline.
        _force_reset = true;
        super.reset();
    }

    private boolean _force_reset = true;
    private long _last_collection_time_nt;
    private long _last_collection_usage;
    private final XPSystem _system;
    private final int _processor_count;
}
