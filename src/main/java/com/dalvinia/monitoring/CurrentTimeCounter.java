/*
 * Reports the milliseconds elapsed since a base time, stored in the counter's own data type. The
 * constructor sets the base to the current moment, and resetCounterStartingIn can later move it.
 */
package com.dalvinia.monitoring;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.Duration;

import java.nio.ByteBuffer;

/**
 * Performance counter that gives the time of the current test in milliseconds.
 */
public class CurrentTimeCounter extends DataCounter {

    private long _base_time_ms;

    CurrentTimeCounter(final SystemPerformanceMonitorImp monitor, 
                       final VmCounterDescriptor.CurrentTimeCounterDescriptor counter)
    {
        super(monitor, counter);
        resetCounterStartingIn(Duration.NO_DELAY);
    }

    @Override
    protected void storeValueInBuffer(ByteBuffer buffer) {
        getType().store(System.currentTimeMillis() - _base_time_ms, buffer);
    }

    void resetCounterStartingIn(Duration dur) {
        // The base is pushed forward by dur, so samples taken before that point come out negative.
        // For example, with dur at 5000 ms, a sample 2000 ms after the reset stores -3000.
        _base_time_ms = System.currentTimeMillis() + dur.toMilliSeconds();
        if (DEBUG_ELAPSED_TIME_RESET) Debug.log.out("Current time counter reset assuming test in " + dur);
    }

    public static boolean DEBUG_ELAPSED_TIME_RESET = DebugProperties.getDebugState("CurrentTimeCounter.elapsedReset");
}
