/*
 * Reports a fixed base value minus each reading of the sub-counter, which toString shows as
 * base-(sub).
 */
package com.dalvinia.monitoring;

import java.nio.ByteBuffer;

public class DifferencedCounter extends ReformattedDataCounter {
    protected final Number _base_value;
    
    public DifferencedCounter(SystemPerformanceMonitorImp monitor, DataCounter subcounter, Number base) {
        super(monitor, subcounter);
        // A base is required, since every sample and toString use it.
        if (base == null) throw new NullPointerException();
        _base_value = base;
    }

    @Override
    protected void reformatAndStoreValueInBuffer(Number collected, ByteBuffer target) throws PerformanceMonitorException {
        // The fixed base goes first and the fresh reading second, the reverse of the order
        // DeltaDataCounter uses.
        _type.storeDifference(_base_value, collected, target);
    }

    @Override
    public String toString() {
        return new StringBuilder().append(_base_value.toString()).append("-(").append(_sub_counter.toString()).append(')').toString();
    }
}
