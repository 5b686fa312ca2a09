/*
 * Holds a monitor and a listener array and, when fired, tells each listener that data was
 * collected. CounterUpdateFailedEvent reuses the same fields to report a failure.
 */
package com.dalvinia.monitoring;

public class CounterUpdateEvent {

    CounterUpdateEvent(SystemPerformanceMonitorImp spm, DataCollectionListener[] listeners) {
        _monitor = spm;
        _listeners = listeners;
    }

    public void fire() {
        // Fire events in reverse order of registration.
        for (int l = _listeners.length - 1; l >= 0; --l) {
            _listeners[l].performanceDataCollected(_monitor);
        }
    }
    protected final SystemPerformanceMonitorImp _monitor;
    protected final DataCollectionListener[] _listeners;
}
