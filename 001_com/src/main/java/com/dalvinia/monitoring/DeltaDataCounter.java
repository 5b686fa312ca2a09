/*
 * Stores how much a sub-counter's value has changed since the previous sample, rather than the
 * value itself.
 */
package com.dalvinia.monitoring;

import java.nio.ByteBuffer;

public class DeltaDataCounter extends ReformattedDataCounter {

    public DeltaDataCounter(SystemPerformanceMonitorImp monitor, DataCounter subcounter) {
        super(monitor, subcounter);
    }

    protected void reformatAndStoreValueInBuffer(Number collected, ByteBuffer target) throws PerformanceMonitorException {
        // With no previous value, which is the case after construction or reset, the type's
        // missing marker is stored. Samples 10 then 15 store the marker, then 5.
        _type.storeDifference(collected,_previous_value,target);
        _previous_value = collected;
    }

    protected void reset() throws PerformanceMonitorException {
        _previous_value = null;
        super.reset();
    }

    public String toString() {
        return "\u0394" + _sub_counter.toString();
    }

    private Number _previous_value = null;
}
