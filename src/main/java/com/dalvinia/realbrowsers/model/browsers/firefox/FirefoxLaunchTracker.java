/*
 * Keeps a rolling record of Firefox launch start and finish times and reports what fraction of the
 * last 60 seconds was spent launching. One shared instance takes events from concurrent callers
 * into a lock-free queue. Each finish event triggers a trim that drops events older than the
 * window, which keeps the queue limited to recent activity. The percentage is computed by walking
 * a copy of the queue in insertion order.
 */
package com.dalvinia.realbrowsers.model.browsers.firefox;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.NumberUtil;
import com.dalvinia.util.Duration;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Measures time spent creating Firefox WebDriver instances.
 */
public class FirefoxLaunchTracker {
    
    private Queue<FirefoxLaunchEvent> _events = new ConcurrentLinkedQueue<FirefoxLaunchEvent>();
    /**
     * This is the measurement window, 60 seconds or 60000 ms, and it is also the divisor for the
     * percentage.
     */
    public final static long TRACKER_DURATION = new Duration(60, Duration.Unit.SECONDS).toMilliSeconds();
    
    private final static FirefoxLaunchTracker INSTANCE = new FirefoxLaunchTracker();
    
    public static FirefoxLaunchTracker getInstance() {
        return INSTANCE;
    }
    
    public void recordBrowserLaunchStart(long time) {
        _events.add(new FirefoxLaunchEvent(time, FirefoxLaunchEventType.START));
    }
    
    public void recordBrowserLaunchEnd(long time) {
        _events.add(new FirefoxLaunchEvent(time, FirefoxLaunchEventType.FINISH));
        // Because trimming happens only on finish, a pending start stays queued while its launch
        // is still running.
        trim();
    }
    
    /**
     * Calculates the percent of time spent launching Firefox instances within the 
     * past 'TRACKER_DURATION' time interval. Example: if the tracker measures a 15 second 
     * duration and 2 seconds of the duration was spent launching a instances, this method 
     * will return 0.1333.
     */
    public synchronized float getPercentTimeInStartup() {
        // The walk runs over a fixed array copied from the queue. Its order is insertion order; no
        // sorting is done despite the variable name.
        Object[] objects = _events.toArray();
        if (objects.length == 0) return 0.0f;
        
        FirefoxLaunchEvent[] sorted = new FirefoxLaunchEvent[objects.length];
        System.arraycopy(objects, 0, sorted, 0, objects.length);

        long total_duration = 0;
        Boolean state = null;
        long last_timestamp = System.currentTimeMillis() - TRACKER_DURATION;

        for (int i = 0; i < sorted.length; i++)  {
            final FirefoxLaunchEvent e = sorted[i];
            if (e._type.equals(FirefoxLaunchEventType.START)) {
                // A start older than the window is clamped to the window start, so only the part
                // inside the window counts. For example, a launch from now-70s to now-55s
                // contributes 5000 ms, about 0.083.
                if (e._time < last_timestamp) { 
                    last_timestamp = System.currentTimeMillis() - TRACKER_DURATION;
                    state = true;
                } else {
                    last_timestamp = e._time;
                    state = true;
                }
                
            } else {
                // A finish adds the time since the last start, or since the window start if its
                // start was already trimmed; max stops a negative span. For example, a start at
                // now-10s and a finish at now-7s give 3000 ms, which is 0.05 of the window.
                total_duration += Math.max(0, e._time - last_timestamp);
                state = false;
                
            }
        }
        
        // A trailing start with no finish is a launch still in progress, so it is counted up to
        // the current time.
        if ((state != null) && state) {
            total_duration += System.currentTimeMillis() - last_timestamp;
        }
        
        final float percent = ((float) total_duration / (float) TRACKER_DURATION);
        if (_debug_percent) {
            Debug.log.out("FirefoxLaunchTracker.getPercentTimeInStartup() = " + NumberUtil.formatFractionAsPercent1DecimalDigit(percent));
        }
        return percent;
    }
    
    protected static boolean _debug_percent = DebugProperties.getDebugState("FirefoxLaunchTracker.percent");

    public int getNumberEventsTracked() {
        return _events.size();
    }
    
    private void trim() {
        long last_timestamp = System.currentTimeMillis() - TRACKER_DURATION;
        
        // Events are removed only from the head while they are older than the window. An old event
        // behind a newer one stays until it reaches the head.
        while (_events.peek() != null && _events.peek()._time < last_timestamp) {
            _events.remove();
        }
    }
}
