package com.aldelix.trainer.server;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Common class for starting termination timer threads.
 */
public class TerminationTimerThread extends Thread {
    
    public TerminationTimerThread(Duration duration) {
        _shutdown_time = System.currentTimeMillis() + duration.toMilliSeconds();
        if (_debug_termination_timer) {
            Debug.log.out(new StringBuilder("TimerTerminationThread scheduled "
                    + "to shutdown this instance in ").append(duration).toString());
        }
        start();
    }
    
    public synchronized void cancel() {
        _cancel = true;
        interrupt();
    }

    @Override
    public void run() {
        while (System.currentTimeMillis() < _shutdown_time) {
            try {
                long sleep_duration = _shutdown_time - System.currentTimeMillis();
                // only sleep while at least 1 second remains before rechecking
                // schedule; this should prevent a degenerate case of looping very
                // quickly and hammering the CPU
                if (sleep_duration >= 1000) {
                    Thread.sleep(sleep_duration);
                } else {
                    break;
                }
            } catch (InterruptedException ie) {
                // continue on to re-evaluate base time
                if (_cancel) {
                    if (_debug_termination_timer) {
                        Debug.log.out("Idle termination request cancelled.");
                    }
                    // caller is requesting a cancel - we don't want to shutdown that engine
                    // note that "cancel me" beats "shutdown immediately" on races
                    return;
                }
            }
        }
        if (_cancel) {
            if (_debug_termination_timer) {
                Debug.log.out("Idle termination request cancelled.");
            }
            return;
        }
        try {
            if (_debug_termination_timer) {
                Debug.log.out(new StringBuilder("TerminationTimerThread.run() - "
                        + "shutting down the OS at ").append(DateFormat.getTimeInstance().format(new Date()))
                        .toString());
            }
            Runtime.getRuntime().exec(SystemProperties.getInstance().getIdleEngineTerminationCommand());
        } catch (IOException ioe) {
            Debug.log.out("TerminationTimerThread.run() - unable to issue shutdown command", ioe);
        }
    }

    
    // set by cancel requests
    private volatile boolean _cancel = false;
    // time in absolute form (used over basing on threshold since a spurious
    // wake-up would be very bad)
    private volatile long _shutdown_time;

    protected static boolean _debug_termination_timer = DebugProperties.getDebugState("TerminationTimerThread.status");
}
