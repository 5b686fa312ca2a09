/*
 * Runs one test's server data collection for a ServerMonitorManager, which holds it as its single
 * active test manager. Calls go in this order: construction through startPreparation, then
 * finishPreparation, start and finish, and each one first checks that this is still the active
 * manager. It keeps its own thread group and thread factory for collector threads, plus an
 * optional periodic task that asks the manager to save every monitor's last sample once per
 * load-profile sample period. finish stops the task and the threads, releases the seal, and
 * returns the manager to its default service.
 */
package com.dalvinia.servers;

import com.aldelix.trainer.controller.LoadtestController;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.util.Clock;
import com.dalvinia.util.Duration;
import com.dalvinia.util.threads.Finishable;
import com.dalvinia.util.threads.PeriodicTask;
import com.dalvinia.util.threads.PeriodicTaskRunner;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadGroupController;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class ServerTestManager implements Finishable {
    
    ServerTestManager(LoadtestController controller, ServerMonitorManager ws) {
        
        // The non-short-circuit | evaluates both checks, and either null throws.
        if ( ws == null | controller == null ) throw new NullPointerException();
        
        _playback_manager = ws;
        _test_controller = controller;
        
        _pause_controller = new MonitorPauseController(ws);
        
        _thread_controller =
                new ThreadGroupController(ws.getThreadGroup(), "Server Test Data Collectors");
        
        // Threads from this factory join the test's thread group at normal priority and are
        // non-daemon, so they keep the JVM alive until finish stops them.
        SimpleThreadFactory threads = new SimpleThreadFactory();
        threads.setPriority(Thread.NORM_PRIORITY);
        threads.setThreadGroup(_thread_controller._threads);
        threads.setDaemon(Boolean.FALSE);
        
        _thread_factory = threads;
    }
    
    public void finishPreparation(Duration max_wait) throws InterruptedException {

        // Waits up to max_wait for the monitors, then seals the monitor list with the test
        // controller as requester, so no monitor can be enabled or disabled during the run.
        _playback_manager.validateTestManager(this);

        // first, block until the monitors are ready
        _pause_controller.blockUntilMonitorsReady(max_wait);
        
        // secure the service
        _playback_manager.requestSeal(_test_controller);
    }

    public void start() {
        
        _playback_manager.validateTestManager(this);
        
        // start up tests
        _playback_manager.startLoadtestDataCollection();
        
        synchronized (this) {

            // release the monitors
            _pause_controller.releaseBlockedMonitors();
            // Cleared after release, so getPauseController returns null once the test has started.
            _pause_controller = null;
            
            if ( _spm_collection_runner != null ) {
                
                // Sets the first tick's delay to the test start time minus now. For example, a
                // start 2000 ms away gives a 2000 ms delay, and a start time already past gives a
                // negative value.
                _spm_collection_runner.getTask().rescheduleIn(
                        LiveMetricService.getActiveInstance().getTest().getStartTime() - System.currentTimeMillis(),
                        TimeUnit.MILLISECONDS,
                        false
                );
                
                _spm_collection_runner.start();
            }
        }
    }

    @Override
    public boolean finish(long time, TimeUnit unit) throws InterruptedException {

        _playback_manager.validateTestManager(this);
        
        // The order matters. The sampler stops before monitors leave test mode, then the threads
        // stop, the seal is released, and only then is the manager's slot freed. Those later steps
        // run even when the thread controller reports false, and that result is what is returned.
        synchronized (this) {
            // stop the sample set event runner first
            if ( _spm_collection_runner != null ) {
                
                _spm_collection_runner.stop();
            }
        }
        
        // allow the monitors to stop collecting
        _playback_manager.endLoadtestDataCollection();
        
        // stop the monitor threads, regardless as to the directive
        boolean success = _thread_controller.finish(time, unit);
        
        // allow changes now
        _playback_manager.releaseSeal(_test_controller);
        
        // report completion
        _playback_manager.testCompleted(this);
        
        return success;
    }
    
    
    final ServerMonitorManager _playback_manager; // TODO private!
    
    final LoadtestController _test_controller; // TODO private!
    
    synchronized MonitorPauseController getPauseController() {
        return _pause_controller;
    }
    
    ThreadFactory getThreadFactory() {
        return _thread_factory;
    }
    
    LoadtestResult getTestResult() {
        return _test_controller.getTestResult();
    }
    
    ThreadGroupController getThreadGroupController() {
        return _thread_controller;
    }
    
    synchronized void ensureSpmTestCollectorPrepared() {
        
        // Only the first call builds the runner; later calls keep it.
        if ( _spm_collection_runner != null ) return;

        PeriodicTask event = new PeriodicTask(Clock.getDefaultClock()) {
            private long _initial_event_expected_timestamp;
            
            @Override
            protected void runOperationLoop() {
                // Records the first scheduled wakeup, which is the zero point for every tick's
                // elapsed time.
                _initial_event_expected_timestamp = super.getScheduledWakeupClockTime();
                super.runOperationLoop();
            }
            
            @Override
            public void run() {
                runOperationLoop();
            }

            @Override
            protected void runTask() throws Exception {

                /////// need to calculate the issued timestamp
                Long event_elapsed_time_ms =
                        _clock.units.toMillis(getScheduledWakeupClockTime() - _initial_event_expected_timestamp);
                
                // Elapsed time is this tick's scheduled wakeup minus the first one, converted to
                // milliseconds, so it follows the schedule rather than when the tick actually ran.
                _playback_manager.saveLastSamples(event_elapsed_time_ms);
            }
            
            @Override
            protected boolean checkRunning() {
                
                // The loop also ends once the test's thread controller has been stopped.
                if ( super.checkRunning() && ! _thread_controller.isStopped() ) {
                    return true;
                }
                
                return false;
            }
            
        };

        // set the event's interval
        event.setInterval(_test_controller
                .getTestResult()
                .getLoadProfile()
                .getSamplePeriodDuration());

        // prepare stuff
        _spm_collection_runner = new PeriodicTaskRunner<PeriodicTask>(_thread_factory, event);
    }
    
    /**
     * Null until ensureSpmTestCollectorPrepared runs; read and written only while holding this
     * object's lock.
     */
    private PeriodicTaskRunner<PeriodicTask> _spm_collection_runner;
    
    /* The actual pausing and releasing is done by the monitors; this object handles the details
     * of when we pause/resume the actual sampling (querying). */
    private MonitorPauseController _pause_controller;
    
    final ThreadGroupController _thread_controller;
    
    final ThreadFactory _thread_factory;
    
}
