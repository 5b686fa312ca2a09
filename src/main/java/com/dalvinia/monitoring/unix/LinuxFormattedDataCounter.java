package com.dalvinia.monitoring.unix;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Derived representation of one or more raw counter values.
 *
 */
public class LinuxFormattedDataCounter extends LinuxDataCounterConverter
{
    /** Constructs the descriptor relating an entry from a sample of performance data and configures the formatter for additional operation
     * to be used during the output to a client target.
     * @param monitor the system monitor this counter is attached and will provide data to
     * @param counter the descriptor of the media and structure this counter returns.
     * @param numerator the primary raw input for the output
     * @param denom the raw input values that are divided into the numerator to calculate the output
     * @param scalar the amount to multiply the quotient of the division of numerator by denom values
     * @param base the amount to add to the product of the numerator, denominator and scalar values
     */
    public LinuxFormattedDataCounter(LinuxPerformanceMonitorImp monitor, CounterDescriptor counter,
        LinuxRawCounter numerator, LinuxRawCounter[] denom, double scalar, double base)
    {
        super(monitor, counter);
        // Entry 0 is the numerator and the rest are denominators; _division_cursor, always 1,
        // marks where the denominators start. A null denom array throws NullPointerException here.
        _values = new ArrayList<LinuxRawCounter>(denom.length + 1);
        _values.add(numerator);
        _division_cursor = _values.size();
        Collections.addAll(_values, denom);
        if (_values.contains(null))
            throw new IllegalArgumentException("Can not supply null counter");
        _indicies = new int[_values.size()];
        // -1 marks an unresolved slot. resetDependencies must run before storeValueInBuffer.
        Arrays.fill(_indicies, -1);
        _scalar = scalar;
        _base = base;
    }

    /** {@inheritDoc} */
    @Override
    void addRequiredCounters(Set<LinuxRawCounter> raws) {
        raws.addAll(_values);
    }

    /** {@inheritDoc} */
    @Override
    protected void resetDependencies() throws PerformanceMonitorException {
        final CounterParserNode<LinuxStatSource> node = ((LinuxPerformanceMonitorImp)_monitor)._sources;
        for (ListIterator<LinuxRawCounter> it = _values.listIterator(); it.hasNext(); ) {
            // Indexes follow the current active layout and must be resolved again whenever
            // activation changes.
            int index = node.activeIndexOfCounter(it.next());
            if (index < 0)
                throw new PerformanceMonitorException("Required counter " + it.previous()+ " has not been activated");
            _indicies[it.previousIndex()] = index;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void storeValueInBuffer(ByteBuffer target) throws PerformanceMonitorException {
        final LinuxPerformanceMonitorImp monitor = (LinuxPerformanceMonitorImp)_monitor;
        int cursor = 0;
        long value = 0L;
        while (cursor < _division_cursor)
            value += monitor.getValueFromCounter(_indicies[cursor++]);
        long denom = 0L;
        while (cursor < _indicies.length)
            denom += monitor.getValueFromCounter(_indicies[cursor++]);
        // Computed in double as base + numerator*scalar/denominators. Numerator 50, denominators
        // 200, scalar 100 and base 0 give 25.0. A zero denominator gives Infinity or NaN rather
        // than throwing.
        final double result = _base + value * _scalar/denom;
        if (DEBUG_ARITHMETIC)
            Debug.log.out("LinuxFormattedDataCounter: "+_base+" + " + value + " * " + _scalar + " / " + denom + " = " + result
                + "\n\tderived from " + _values.subList(0, _division_cursor) + " / " + _values.subList(_division_cursor, _values.size()));
        _type.store(result, target);
    }

    private final int[] _indicies;
    private final int _division_cursor;
    private final List<LinuxRawCounter> _values;
    private final double _scalar;
    private final double _base;

    /**
     * 1e9 and 1e6, as doubles for floating-point scaling.
     */
    public static final double NsPerS = TimeUnit.SECONDS.toNanos(1);
    public static final double NsPerMs = TimeUnit.MILLISECONDS.toNanos(1);

    public static boolean DEBUG_ARITHMETIC = DebugProperties.getDebugState("LinuxFormattedDataCounter.debugArithmetic");
}
