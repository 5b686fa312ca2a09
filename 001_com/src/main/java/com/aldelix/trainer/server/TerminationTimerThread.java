/*
 * Waits in its own thread, started by the constructor, until a deadline fixed at construction. It
 * then runs the idle termination command from SystemProperties unless cancel() was called first.
 * cancel() sets a volatile flag and interrupts the sleep, and run() checks that flag both in the
 * interrupt handler and after the wait.
 */
package com.aldelix.trainer.server;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class TerminationTimerThread extends Thread {
    public TerminationTimerThread(Duration duration) {
        _shutdown_time = System.currentTimeMillis()+duration.toMilliSeconds();
        if(_debug_termination_timer)
            Debug.log.out("TimerTerminationThread scheduled to shutdown this instance in "+duration);
        start();
    }

    public synchronized void cancel() {
        _cancel = true;
        interrupt();
    }

    public void run() {
        // Remaining time is recomputed each pass because an interrupt that is not a cancellation
        // wakes the sleep early and the wait resumes.
        while(System.currentTimeMillis() < _shutdown_time) {
            try {
                long sleep_duration = _shutdown_time-System.currentTimeMillis();
                // Less than a second left ends the wait at once, so the command can fire up to a
                // second early, e.g. with 500 ms remaining.
                if(sleep_duration < 1000) {
                    break;
                }
                Thread.sleep(sleep_duration);
            }
            catch(InterruptedException e) {
                if(_cancel) {
                    if(_debug_termination_timer)
                        Debug.log.out("Idle termination request cancelled.");
                    return;
                }
            }
        }
        if(_cancel) {
            if(_debug_termination_timer)
                Debug.log.out("Idle termination request cancelled.");
            return;
        }
        try {
            if(_debug_termination_timer)
                Debug.log.out("TerminationTimerThread.run() - shutting down the OS at "+DateFormat.getTimeInstance().format(new Date()));
            Runtime.getRuntime().exec(SystemProperties.getInstance().getIdleEngineTerminationCommand());
        }
        catch(IOException e) {
            Debug.log.out("TerminationTimerThread.run() - unable to issue shutdown command", e);
        }
    }

    private volatile boolean _cancel = false;
    private volatile long _shutdown_time;
    protected static boolean _debug_termination_timer = DebugProperties.getDebugState("TerminationTimerThread.status");
}
