/*
 * Turns each reading of the sub-counter into the change since the previous reading. It remembers
 * the last value and forgets it when reset.
 */
package com.dalvinia.monitoring;

import java.nio.ByteBuffer;

public class DeltaDataCounter extends ReformattedDataCounter {
    public DeltaDataCounter(SystemPerformanceMonitorImp monitor, DataCounter subcounter) {
        super(monitor, subcounter);
    }

    @Override
    protected void reformatAndStoreValueInBuffer(Number collected, ByteBuffer target) throws PerformanceMonitorException {
        // After construction or a reset, the previous value is null; what is stored in that case
        // is left to storeDifference.
        _type.storeDifference(collected, _previous_value, target);
        _previous_value = collected;
    }

    @Override
    protected void reset() throws PerformanceMonitorException {
        // Cleared before the base reset, so the next sample is treated as a first reading again.
        _previous_value = null;
        super.reset();
    }

    @Override
    public String toString() {
        return new StringBuilder().append('\u0394').append(_sub_counter.toString()).toString();
    }
    
    private Number _previous_value = null;
}
