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
 * A counter that reflects the ratio of a counter to the sum of other counters, scaled,
 * offset and converted to a required type.
 * 
 *
 */
public class LinuxFormattedDataCounter
    extends LinuxDataCounterConverter
    {
    /**
     * Holds one entry per element of _values: numerator first, then denominators. Each is -1 until
     * resetDependencies sets it.
     */
    private final int[] _indicies;
    private final int _division_cursor;
    private final List<LinuxRawCounter> _values;
    private final double _scalar;
    private final double _base;

    /**
     * Constructor.
     * 
     * <p>The stored value is {@code base + numerator * scalar / sum(denom)}.
     * </p>
     */
    public LinuxFormattedDataCounter(
	LinuxPerformanceMonitorImp monitor,
	CounterDescriptor counter,
	LinuxRawCounter numerator,
	LinuxRawCounter[] denom,
	double scalar,
	double base)
	{
	super(monitor, counter);
	_values = new ArrayList<>(denom.length + 1);
	_values.add(numerator);
	// Always 1: only entries before this index are summed into the numerator.
	_division_cursor = _values.size();
	Collections.addAll(_values, denom);
	// The check runs after both parts are added, so it covers the numerator and every denominator.
	if(_values.contains(null))
	    throw new IllegalArgumentException("Can not supply null counter");
	_indicies = new int[_values.size()];
	Arrays.fill(_indicies, -1);
	_scalar = scalar;
	_base = base;
	}

    /**
     * Adds the raw counters this counter is computed from.
     * 
     * @param raws the targeted set
     */
    @Override
    void addRequiredCounters(Set<LinuxRawCounter> raws)
	{
	raws.addAll(_values);
	}

    /**
     * Initializes counters with active counter indicies to facilitate collecting information
     * on each poll event.
     * 
     * @throws PerformanceMonitorException
     *   if a required counter is not active
     */
    @Override
    protected void resetDependencies()
	throws PerformanceMonitorException
	{
	final CounterParserNode<LinuxStatSource> node = ((LinuxPerformanceMonitorImp)_monitor)._sources;
	ListIterator<LinuxRawCounter> it = _values.listIterator();
	while(it.hasNext())
	    {
	    final int index = node.activeIndexOfCounter(it.next());
	    if(index < 0)
		throw new PerformanceMonitorException(new StringBuilder().
		    append("Required counter ").append(it.previous()).
		    append(" has not been activated").toString());
	    // After next(), previousIndex() is the position of the counter just read, which keeps this
	    // array aligned with _values.
	    _indicies[it.previousIndex()] = index;
	    }
	}

    /**
     * Reads the counter values from the monitor, computes the formatted value and stores it
     * in {@code target}.
     * 
     * @param target location for output value
     */
    @Override
    protected void storeValueInBuffer(ByteBuffer target)
	throws PerformanceMonitorException
	{
	final LinuxPerformanceMonitorImp monitor = ((LinuxPerformanceMonitorImp)_monitor);
	int cursor = 0;
	long value = 0;
	// Example: numerator 50, denominators 100 and 100, scalar 100, base 0 gives 0 + 50 * 100 / 200
	// = 25.0.
	while(cursor < _division_cursor)
	    value += monitor.getValueFromCounter(_indicies[cursor++]);
	long denom = 0;
	while(cursor < _indicies.length)
	    denom += monitor.getValueFromCounter(_indicies[cursor++]);
	// Multiplying by the double scalar makes the division floating point. A zero denominator gives
	// infinity, or NaN when the numerator is also 0.
	final double result = _base + ((value * _scalar) / denom);
	if(DEBUG_ARITHMETIC)
	    Debug.log.out(new StringBuilder().append("LinuxFormattedDataCounter: ").append(_base).
		append(" + ").append(value).append(" * ").append(_scalar).
		append(" / ").append(denom).append(" = ").append(result).
		append("\n\tderived from ").append(_values.subList(0, _division_cursor)).
		append(" / ").append(_values.subList(_division_cursor, _values.size())).toString());
	_type.store(result, target);
	}

    public static final double NsPerS = TimeUnit.SECONDS.toNanos(1);
    public static final double NsPerMs = TimeUnit.MILLISECONDS.toNanos(1);
    public static boolean DEBUG_ARITHMETIC = DebugProperties.
	getDebugState("LinuxFormattedDataCounter.debugArithmetic");
    }
