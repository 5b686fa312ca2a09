package com.dalvinia.monitoring;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Data counter implementation that stores the sum of several counters.
 * Element counters are calculated and this counter stores the sum of 
 * the data of the involved elements.
 *
 */
public class AccumulatingDataCounter extends DataCounter {
    private final List<? extends DataCounter> _sub_counters;
    
    public AccumulatingDataCounter(final SystemPerformanceMonitorImp monitor, 
                                   final CounterDescriptor counter,
                                   final List<? extends DataCounter> counters) {
        super(monitor, counter);
        _sub_counters = counters;
    }

    @Override
    protected void storeValueInBuffer(ByteBuffer buffer) throws PerformanceMonitorException {
        // INT and LONG are both summed as long. Any other type writes nothing to the buffer.
        switch (_type) {
            case INT_TYPE:
            case LONG_TYPE:
                storeLongValueInBuffer(buffer);
                break;
            case DOUBLE_TYPE:
                storeDoubleValueInBuffer(buffer);
                break;
            default: 
                // Unable to sum data of an unknown type.
                break;
        }
    }
    
    private void storeDoubleValueInBuffer(final ByteBuffer buffer)
        throws PerformanceMonitorException
    {
        double sum = 0;
        // Each sub-counter writes its value at the same starting position. The value is read back
        // and the position is rewound, so only the final sum stays in the buffer.
        final int starting_position = buffer.position();
        boolean usenull = true;
        for (DataCounter ctr : _sub_counters) {
            ctr.storeValueInBuffer(buffer);
            buffer.position(starting_position);
            final Number stored = ctr._type.readNextValue(buffer);
            if (stored != null) {
                sum += stored.doubleValue();
                usenull = false;
            }
            buffer.position(starting_position);
        }
        
        // No sub-counter gave a value, which also covers an empty list. NaN is stored instead of a
        // misleading 0.
        if (usenull) {
            sum = Double.NaN;
        }
        _type.store(sum, buffer);
    }

    private void storeLongValueInBuffer(final ByteBuffer buffer) throws PerformanceMonitorException {
        long sum = 0;
        final int starting_position = buffer.position();
        boolean usenull = true;
        for (DataCounter ctr : _sub_counters) {
            ctr.storeValueInBuffer(buffer);
            buffer.position(starting_position);
            final Number stored = ctr._type.readNextValue(buffer);
            if (stored != null) {
                sum += stored.longValue();
                usenull = false;
            }
            buffer.position(starting_position);
        }
        
        // When no sub-counter gave a value, -1 is stored in place of the sum.
        if (usenull) {
            sum = -1;
        }
        _type.store(sum, buffer);
    }

    /**
     * Sets the sample type for this counter. The behaviour of this type 
     * of counter is dependant on the sample type of contained
     * counters. Therefore setting the sample type here also sets the 
     * sample type of all contained counters.
     */
    @Override
    public void setSampleType(final DataSampleType type) {
        // The monitor's counter lock is held so that this counter and all its sub-counters switch
        // sample type together.
        synchronized (_monitor.getCounterLock()) {
            super.setSampleType(type);
            if (_sub_counters != null) {
                for (DataCounter ctr : _sub_counters) {
                    ctr.setSampleType(type);
                }
            }
        }
    }

    @Override
    protected void close() throws PerformanceMonitorException {
        // Closing is passed to every sub-counter. An exception from one stops the rest from
        // closing.
        for (DataCounter ctr : _sub_counters) {
            ctr.close();
        }
    }
    

    /**
     * @return a string representation of this object.
     */
    @Override
    public String toString() {
        return new StringBuilder().append('\u2211').append(_sub_counters.toString()).toString();
    } 
}
