/*
 * Computes a value from other counters' latest readings as base + scalar × (sum of the first
 * cursor readings) ÷ (sum of the remaining readings). The constructor resolves an accessor for
 * each prerequisite and fails if any is missing. resetDependencies re-resolves them and checks
 * that each one is evaluated before this counter.
 */
package com.dalvinia.monitoring;

import com.dalvinia.util.Utils;

import java.nio.ByteBuffer;

/**
 * Supports calculated counters that require other counters.
 */
public class DependantDataCounter extends DataCounter {
    private final double _base;
    private final double _scalar;
    private final CounterDescriptor[] _descriptors;
    private final MetricAccessor[] _accessors;
    /**
     * The index where the numerator ends and the denominator begins. For example, with base 0,
     * scalar 100, cursor 1 and readings 5, 10 and 15, the stored value is 0 + 100 × 5 ÷ 25 = 20.
     */
    private final int _division_cursor;
    
    public DependantDataCounter(final SystemPerformanceMonitorImp monitor,
                                final CounterDescriptor descriptor, 
                                final double base, 
                                final double scalar, 
                                final int cursor, 
                                final CounterDescriptor... descriptors) throws PerformanceMonitorException {
        super(monitor, descriptor);
        validateArguments(base, scalar, cursor, descriptors);
        _base = base;
        _scalar = scalar;
        _division_cursor = cursor;
        _descriptors = descriptors;
        _accessors = new MetricAccessor[descriptors.length];
        for (int idx = 0; idx < descriptors.length; idx++) {
            PerformanceMonitorException err = null;
            try {
                _accessors[idx] = _monitor.getAccessor(descriptors[idx]);
            }
            catch (PerformanceMonitorException pme) {
                err = pme;
            }
            // A null accessor and a thrown exception both end in one PerformanceMonitorException
            // naming the descriptor; a thrown exception is attached as its cause.
            if (_accessors[idx] == null || err != null) {
                final PerformanceMonitorException pme = new PerformanceMonitorException("Monitor does not support required counter " + descriptors[idx]);
                if (err != null) pme.initCause(err);
                throw pme;
            }
        }
    }

    @Override
    protected void resetDependencies() throws PerformanceMonitorException {
        final MetricAccessor me = _monitor.getAccessor(_counterid);
        for (int idx = 0; idx < _descriptors.length; idx++) {
            _accessors[idx] = _monitor.getAccessor(_descriptors[idx]);
            // Each prerequisite must come strictly earlier in sequence than this counter, because
            // otherwise its last value could be read before it has been refreshed.
            if (_accessors[idx].compareSequence(me) >= 0) {
                throw new PerformanceMonitorException("Counter evaluated before prerequisite");
            }
        }
     }

    @Override
    protected void storeValueInBuffer(ByteBuffer buffer) throws PerformanceMonitorException {


        final int lim = buffer.limit();
        buffer.limit(buffer.position());
        
        int cursor = 0;
        //  b + s (sigma 1 - ykk)
        //      ---
        //      ykk+1
        double numerator = 0;
        while (cursor < _division_cursor) {
            numerator += _accessors[cursor++].getLastDoubleValue();
        }
        
        double denominator = 0;
        while (cursor < _descriptors.length) {
            denominator += _accessors[cursor++].getLastDoubleValue();
        }
        buffer.limit(lim);
        // If the denominator sums to zero, Java double division gives infinity or NaN, and that
        // value is stored as is.
        _type.store(_base + _scalar * numerator / denominator, buffer);
    } 

    static void validateArguments(double base, double scalar, int cursor, CounterDescriptor[] descriptors) {
        if (!Utils.isReal(base)) {
            throw new IllegalArgumentException("invalid b=" + base);
        }
        if (!Utils.isReal(scalar)) {
            throw new IllegalArgumentException("invalid s=" + scalar);
        }
        // The cursor must fall within the bounds that Utils.checkBoundries sets from 1 to the
        // descriptor count plus one.
        if (!Utils.checkBoundries(1, cursor, descriptors.length + 1)) {
            throw new IllegalArgumentException("invalid dependancy dimensions");
        }
    }
}
