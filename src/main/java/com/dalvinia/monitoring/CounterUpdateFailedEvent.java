/*
 * A variant of the update event that passes the collection exception to each listener's failure
 * callback instead.
 */
package com.dalvinia.monitoring;

public class CounterUpdateFailedEvent extends CounterUpdateEvent {

    CounterUpdateFailedEvent(SystemPerformanceMonitorImp spm,
                             DataCollectionListener[] listeners,
                             PerformanceMonitorException pme)
    {
        super(spm,listeners);
        _exception = pme;
    }

    public void fire() {
        // Uses the same last-to-first order as the success event, so listeners receive both kinds
        // of event in one order.
        for (int l = _listeners.length - 1; l >= 0; --l) {
            _listeners[l].performanceDataCollectionFailed(_monitor,_exception);
        }
    }
    protected final PerformanceMonitorException _exception;
}
