/*
 * Wraps a sub-counter and stores the difference between a fixed base value and each collected
 * value, using the sample type's storeDifference. toString renders the result as base-(sub).
 */
package com.dalvinia.monitoring;

import java.nio.ByteBuffer;

public class DifferencedCounter
    extends ReformattedDataCounter
{
    protected final Number _base_value;
    
    public DifferencedCounter(SystemPerformanceMonitorImp monitor, DataCounter subcounter, Number base)
    {
        super(monitor, subcounter);
        // A null base is refused up front, because it is dereferenced by toString and passed to
        // every store.
        if (base == null) throw new NullPointerException();
        _base_value = base;
    }

    protected void reformatAndStoreValueInBuffer(Number collected,
            ByteBuffer target) throws PerformanceMonitorException
    {
        _type.storeDifference(_base_value, collected, target);
    }
    
    public String toString()
    {
        return _base_value.toString() + "-(" + _sub_counter.toString() + ')';
    }
}
