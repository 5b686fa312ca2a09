/*
 * Computes a derived metric from other counters on the same monitor: base + scalar × (sum of the
 * first c dependency values) ÷ (sum of the remaining dependency values). The constructor resolves
 * one MetricAccessor per dependency descriptor. resetDependencies re-resolves them and requires
 * each dependency's buffer slot to come before this counter's own. storeValueInBuffer then reads
 * the dependencies' last values and stores the result through the counter's type.
 */
package com.dalvinia.monitoring;

import com.dalvinia.util.Utils;

import java.nio.ByteBuffer;

public class DependantDataCounter extends DataCounter
{
    private final double _base;
    private final double _scalar;
    private final CounterDescriptor[] _descriptors;
    private final MetricAccessor[] _accessors;
    /**
     * Split index into the dependencies: accessors [0, c) are summed into the numerator and [c,
     * length) into the denominator.
     */
    private final int _division_cursor;
    
    public DependantDataCounter(SystemPerformanceMonitorImp monitor, CounterDescriptor descr, double b, double s, int c, CounterDescriptor... d)
        throws PerformanceMonitorException
    {
        super(monitor, descr);
        // Rejects a non-real base or scalar, or a split index outside the allowed range, before
        // any accessor is looked up.
        validateArguments(b, s, c, d);
        _base = b;
        _scalar = s;
        _division_cursor = c;
        _descriptors = d;
        _accessors = new MetricAccessor[d.length];
        for (int idx = 0; idx < d.length; idx++)
        {
            PerformanceMonitorException err = null;
            try
            {
                _accessors[idx] = _monitor.getAccessor(d[idx]);
            }catch (PerformanceMonitorException pme)
            {
                err = pme;
            }
            // A null accessor and a thrown exception are both reported as an unsupported counter;
            // when the lookup threw, that exception is attached as the cause.
            if (_accessors[idx] == null || err != null)
            {
                PerformanceMonitorException pme = new PerformanceMonitorException("Monitor does not support required counter " + d[idx]);
                if (err != null) pme.initCause(err); 
                throw pme;
            }
        }
    }
    
    protected void resetDependencies()
        throws PerformanceMonitorException
    {
        MetricAccessor me = _monitor.getAccessor(_counterid);
        for (int idx = 0; idx < _descriptors.length; idx++)
        {
            _accessors[idx] = _monitor.getAccessor(_descriptors[idx]);
            // The dependency's slot must sort before this counter's slot in the data buffer. That
            // way its value for the current sample is already stored when this counter computes
            // its own, and a violation aborts the reset.
            if (_accessors[idx].compareSequence(me) >= 0) throw new PerformanceMonitorException("Counter evaluated before prerequisite");
        }
    }
    
    protected void storeValueInBuffer(ByteBuffer buffer)
        throws PerformanceMonitorException
    {
        int lim = buffer.limit();
        // While the dependencies are read, the buffer's limit is narrowed to the current write
        // position; it is restored just before the result is stored.
        buffer.limit(buffer.position());
        int cursor = 0;
        double numerator = 0;
        while (cursor < _division_cursor)
        {
            MetricAccessor mi = _accessors[cursor++];
            double val = mi.getLastDoubleValue();
            numerator += val;
        }
        double denominator = 0;
        while (cursor < _descriptors.length)
        {
            denominator += _accessors[cursor++].getLastDoubleValue();
        }
        buffer.limit(lim);
        // Example with base 0, scalar 100 and c = 1: dependency values 30 and 120 give 0 + 100 ×
        // 30 / 120 = 25. A denominator summing to 0 makes the double division yield Infinity or
        // NaN instead of throwing.
        _type.store(_base + _scalar * numerator / denominator, buffer);
    }
    
    static void validateArguments(double b, double s, int c, CounterDescriptor[] d)
    {
        if (!Utils.isReal(b)) throw new IllegalArgumentException("invalid b=" + b);
        if (!Utils.isReal(s)) throw new IllegalArgumentException("invalid s=" + s); 
        // Checks c against 1 and d.length + 1 through Utils.checkBoundries.
        if (!Utils.checkBoundries(1, c, d.length + 1)) throw new IllegalArgumentException("invalid dependancy dimensions");
    }
}
