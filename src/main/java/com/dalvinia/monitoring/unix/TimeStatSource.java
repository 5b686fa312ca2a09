package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.LongBuffer;
import java.util.Collections;

/**
 * Provides the {@link LinuxRawCounter#NanoTime} counter from the JVM's nanosecond clock, which
 * rate counters divide by and the monitor uses to tell whether its values are stale.
 */
public class TimeStatSource extends CounterParserNode<CounterBehavior> implements LinuxStatSource
{
    public TimeStatSource()
    {
        super(Collections.singletonList(new CounterBehavior(LinuxRawCounter.NanoTime, true, CounterBehavior.UNSIGNED_LONG_BIT_COUNT)));
    }

    protected TimeStatSource(TimeStatSource copy)
    {
        super(copy);
    }

    @Override
    public TimeStatSource cloneState()
    {
        return new TimeStatSource(this);
    }

    /** The clock is always available. */
    @Override
    public boolean pruneMissingCounters()
    {
        return false;
    }

    @Override
    public void storeCounterValues(LongBuffer results) throws PerformanceMonitorException
    {
        if (_active)
            results.put(readTime());
    }

    /** @return the current reading of the clock, in nanoseconds */
    protected long readTime()
    {
        return System.nanoTime();
    }
}
