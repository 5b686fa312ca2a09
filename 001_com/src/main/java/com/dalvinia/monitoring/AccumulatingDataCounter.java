/*
 * Sums the values of a list of sub-counters into one sample. Each sub-counter writes its value at
 * the buffer's current position. That value is read back with the sub-counter's own type and the
 * position is rewound, so the same scratch space is reused. The total is then written once at that
 * position in this counter's type. Sample-type changes and close are passed on to every
 * sub-counter.
 */
package com.dalvinia.monitoring;

import java.nio.ByteBuffer;
import java.util.List;

public class AccumulatingDataCounter extends  DataCounter {

    private final List<? extends DataCounter> _sub_counters;

    public AccumulatingDataCounter(SystemPerformanceMonitorImp monitor, CounterDescriptor counter, List<? extends DataCounter> counters) {
        super(monitor, counter);
        _sub_counters = counters;
    }

    protected void storeValueInBuffer(ByteBuffer buffer) throws PerformanceMonitorException {
        switch (_type)
        {
            case DOUBLE_TYPE:
                storeDoubleValueInBuffer(buffer);
                break;
            case INT_TYPE:
            case LONG_TYPE:
                storeLongValueInBuffer(buffer);
                break;
            default:
                break;
        }
    }

    /**
     * Skips sub-counters whose value reads back as null. If all are missing, or the list is empty,
     * NaN is stored as the missing marker. Example: 1.5, missing and 2.0 give 3.5.
     */
    private void storeDoubleValueInBuffer(ByteBuffer buffer) throws PerformanceMonitorException {
        double sum = 0;
        int starting_position = buffer.position();
        boolean usenull = true;
        for (DataCounter ctr : _sub_counters) {
            ctr.storeValueInBuffer(buffer);
            // Rewinds so the value just written can be read from its start. The reading uses the
            // sub-counter's type, which may differ in size from this counter's.
            buffer.position(starting_position);
            Number stored = ctr._type.readNextValue(buffer);
            if (stored != null)
            {
                sum += stored.doubleValue();
                usenull = false;
            }
            buffer.position(starting_position);
        }
        if (usenull) {
            sum = Double.NaN;
        }
        _type.store(sum,buffer);
    }

    /**
     * Uses the same scheme with a long total and -1 as the missing marker; INT_TYPE narrows the
     * total to int when it stores it. Example: 3, missing and 4 store 7.
     */
    private void storeLongValueInBuffer(ByteBuffer buffer) throws PerformanceMonitorException {
        long sum = 0;
        int starting_position = buffer.position();
        boolean usenull = true;
        for (DataCounter ctr : _sub_counters) {
            ctr.storeValueInBuffer(buffer);
            buffer.position(starting_position);
            Number stored = ctr._type.readNextValue(buffer);
            if (stored != null)
            {
                sum += stored.longValue();
                usenull = false;
            }
            buffer.position(starting_position);
        }
        if (usenull) {
            sum = -1;
        }
        _type.store(sum,buffer);
    }

    @Override
    public void setSampleType(DataSampleType type) {
        synchronized (_monitor.getCounterLock()) {
            super.setSampleType(type);
            // The superclass constructor calls this method before _sub_counters is assigned, so
            // the field is still null on that first call.
            if (_sub_counters != null) {
                for (DataCounter ctr : _sub_counters) {
                    ctr.setSampleType(type);
                }
            }
        }
    }

    @Override
    protected void close() throws PerformanceMonitorException {
        for (DataCounter ctr : _sub_counters) {
            ctr.close();
        }
    }

    public String toString(){
        return "\u2211"+ _sub_counters.toString();
    }

}
