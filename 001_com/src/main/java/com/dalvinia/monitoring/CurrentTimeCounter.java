/*
 * Reports the milliseconds elapsed since a base time. A reset can place the base in the future, so
 * the value counts up from a negative number until the expected start is reached.
 */
package com.dalvinia.monitoring;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.Duration;

import java.nio.ByteBuffer;

public class CurrentTimeCounter extends DataCounter {

    CurrentTimeCounter(SystemPerformanceMonitorImp monitor, VmCounterDescriptor.CurrentTimeCounterDescriptor counter) {
        super(monitor,counter);
        resetCounterStartingIn(Duration.NO_DELAY);
    }

    protected void storeValueInBuffer(ByteBuffer buffer) {
        getType().store(System.currentTimeMillis() - _base_time_ms,buffer);
    }

    void resetCounterStartingIn(Duration dur) {
        // Example: resetting with a 5 second delay and sampling 2 seconds later stores -3000.
        _base_time_ms = System.currentTimeMillis() + dur.toMilliSeconds();
        if (DEBUG_ELAPSED_TIME_RESET) {
            Debug.log.out("Current time counter reset assuming test in "+dur);
        }
    }

    private long _base_time_ms;

    public static boolean DEBUG_ELAPSED_TIME_RESET = DebugProperties.getDebugState("CurrentTimeCounter.elapsedReset");
}
