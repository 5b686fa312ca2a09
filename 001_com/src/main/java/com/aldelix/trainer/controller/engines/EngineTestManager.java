package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.distributions.EngineIndex;
import com.aldelix.trainer.server.distributions.TestcaseIndex;
import com.aldelix.trainer.server.distributions.UserDistributionMap;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.util.threads.Finishable;
import com.dalvinia.util.threads.GroupParkPoint;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadGroupController;
import com.dalvinia.vm.OOMMonitor;

import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *
 * Class that wraps a playback manager behavior related to controlling a single load test.
 * It handles all communications with engines to modify test state.
 *
 */
public final class EngineTestManager implements Finishable {
    /**
     * The playback manager whose engines are controlled by this test manager.
     */
    final EnginePlaybackManager _playback_manager;
    /**
     * The object that handles engine data collectors for this test.
     */
    final ThreadGroupController _thread_controller;

    /**
     * The pool is shared by all instances, so constructing a manager drops it back to the idle
     * sizing of resetThreadPool().
     */
    EngineTestManager(EnginePlaybackManager epm, String name) {
        _playback_manager = epm;
        _test_name = name;
        _thread_controller = new ThreadGroupController(epm._threads,"Engine Test data collectors");

        resetThreadPool();
    }

    private void validateActiveManager() {
        if (_playback_manager.getTestManager() != this) throw new IllegalStateException("Playback manager configured for different test");
    }
    public EnginePlaybackManager getPlaybackManager() {
        return _playback_manager;
    }

    /**
     * Sizes the thread pool from the engine ping times and starts its core threads so that it is 'warm' when used.
     */
    public void callibrateThreadPool() {
        // Slot 0 holds the sum of the capped pings and slot 1 the engine count. The array also
        // serves as the lock, because the engine tasks run in parallel on the pool.
        final long[] total_ping = { 0,0 };
        final PerEngineAction pre_start_action = new PerEngineAction() {
            // Description copied from interface: PerEngineAction
            @Override
            public void call(EngineCallResult result) {
                final EngineMonitor next = result._engine_monitor;
                final long n = next.ping();
                synchronized (total_ping) {
                    // Each engine adds at most 1000000000, so after the division below one slow
                    // engine adds at most one thread.
                    total_ping[0] += Math.min(1000000000L,n);
                    total_ping[1] ++;
                }
            }
        };

        // Get the response times of each individually.
        doToEachEngine(pre_start_action,null);
        // Integer division. For example, three engines pinging 400000000 each sum to 1200000000,
        // which gives 1.
        total_ping[0] /= 1000000000L;
        // size = min(engine count, MAX_PARALLELISM, max(MIN_PARALLELISM, ping sum)). For example,
        // 5 engines, a ping sum of 3, MIN 2 and MAX 8 give 3. The engine count can pull the size
        // below MIN_PARALLELISM.
        total_ping[0] = Math.min(Math.min(total_ping[1], MAX_PARALLELISM),Math.max(MIN_PARALLELISM,total_ping[0]));
        Debug.log.out("Configuring engine command thread pool with size: " + total_ping[0]);
        EXECUTOR_SERVICE.setCorePoolSize(Math.min((int)total_ping[0], EXECUTOR_SERVICE.getMaximumPoolSize()));
        EXECUTOR_SERVICE.setMaximumPoolSize((int)total_ping[0]);
        EXECUTOR_SERVICE.setCorePoolSize((int)total_ping[0]);
        // Core threads stay alive for the whole test instead of expiring after the 15 second
        // keep-alive.
        EXECUTOR_SERVICE.allowCoreThreadTimeOut(false);
        try {
            // This code violates the normal priniciple of ThreadPoolExecutor, which is to startup threads when
            // push requests exceed the core pool size. It does this because we know the total tasks in the pool,
            // since the thread pool is only used for this purpose.
            EXECUTOR_SERVICE.prestartAllCoreThreads();
        } catch (OutOfMemoryError e) {
            // The OOM is reported, then rethrown so the caller still fails.
            OOMMonitor.notifyOOM(e);
            throw e;
        }
    }

    /**
     * Activates or reactivates the test after a {@link #stop(long timeout_ms)} call.
     */
    public void start() {
        validateActiveManager();
        final SimpleThreadFactory factory = new SimpleThreadFactory();
        // Collector threads are non-daemon, at priority 4, one below the normal priority.
        factory.setDaemon(Boolean.FALSE);
        factory.setThreadGroup(_thread_controller._threads);
        factory.setPriority(4);

        // The sample park point is released before the collectors are created. stop() does the
        // same before halting them.
        _sample_park.releaseAll();

        final Collection<TestDataCollector> collectors;
        // Collectors are created and started under the playback manager lock so the engine list
        // cannot change mid-loop. Their startup is awaited after the lock is released.
        synchronized (_playback_manager) {
            final List<EngineMonitor> engines = _playback_manager.getEngineList();
            collectors = new ArrayList<>(engines.size());

            for (final EngineMonitor monitor : engines) {
                TestDataCollector collector = new TestDataCollector(monitor, this, factory);
                collectors.add(collector);
                collector.start();
            }
        }

        for (final TestDataCollector collector : collectors) {
            try {
                // A failed startup kills only that engine with "start_failure". The remaining
                // collectors are still awaited.
                collector._startup_task.get();
            } catch (InterruptedException ie) {
                Debug.log.out("EngineTestManager.start() received interrupt during startup",ie);
                Thread.currentThread().interrupt();
                // After an interrupt, the remaining collectors are not awaited.
                break;
            } catch (ExecutionException ex) {
                _playback_manager.kill(collector._monitor, ex, "start_failure", _test_name, System.currentTimeMillis());
            }
        }
    }
    /**
     * Resets all engines to idle test state in preparation for playback manager deactivation.
     */
    private void deactivate() {
        final PerEngineAction deactivate_action = new PerEngineAction() {
            // Description copied from interface: EnginePlaybackManager.PerEngineAction
            @Override
            public void call(EngineCallResult result) {
                try {
                    final EngineMonitor monitor = result._engine_monitor;
                    final iPlaybackEngine engine = monitor.getEngine();
                    // The idle configuration is built per engine from the active test and that
                    // engine's active definitions.
                    final PreparedObjectSerializer<EngineConfigurationData> config = new TestConfigurationTransferrer(
                            EngineConfigurationData.createIdleTestConfigurationData(LiveMetricService.getActiveInstance().getTest(), monitor.getActiveEngineDefinitions()));
                    try {
                        engine.setTestConfiguration(config);
                    } finally {
                        // Temporary files are removed whether or not the engine accepted the
                        // configuration.
                        config.cleanupTemporaryFiles();
                    }
                    // Reached only after setTestConfiguration succeeded.
                    monitor.resetLiveEngineReference();
                } catch (Exception e) {
                    result._exception = e;
                }
            }
        };

        // 1. switch the playback manager back to configurable data
        _playback_manager.switchToConfigurableData();
        // 2. reset engines
        doToEachEngine(deactivate_action,new KillEngineOnAnyException("stop_failure"));
        resetThreadPool();
        _playback_manager.deactivateTestManager(this);
    }
    private void resetThreadPool() {
        // we don't know how many more requests there will be, we only know we want to wait until the last
        // one is done
        EXECUTOR_SERVICE.setCorePoolSize(Math.min(MIN_PARALLELISM, EXECUTOR_SERVICE.getMaximumPoolSize()));
        EXECUTOR_SERVICE.setMaximumPoolSize(MIN_PARALLELISM);
        EXECUTOR_SERVICE.setCorePoolSize(MIN_PARALLELISM);
        // An idle pool lets even its core threads expire after the 15 second keep-alive.
        EXECUTOR_SERVICE.allowCoreThreadTimeOut(true);
    }
    /**
     * Implement {@link Finishable} signature: waits for gracefully stop process then runs {@link #deactivate()}
     * to reset engines.
     */
    @Override
    public boolean finish(long time, TimeUnit unit) throws InterruptedException {
        // Returns whatever stop(long) reports from the collector thread controller.
        return stop(unit.toMillis(time));
    }
    public boolean stop(long timeout_ms) throws InterruptedException {
        // The time spent stopping engines is subtracted from the collector stop timeout.
        final long sendstop = System.currentTimeMillis();
        validateActiveManager();
        _sample_park.releaseAll();
        final PerEngineAction stop_action = new PerEngineAction() {
            // Description copied from interface: PerEngineAction
            @Override
            public void call(EngineCallResult result) {
                try {
                    result._engine_monitor.getEngine().stop();
                } catch (Exception e) {
                    result._exception = e;
                }
            }
        };
        // synchronizing the call to reset here ensures that we're totally done with 'doToEachEngine' since
        // the 'deactivate_action' uses it as well.
        synchronized (_playback_manager) {
            // Checked again under the lock, because another test may have become active between
            // the first check and acquiring the lock.
            validateActiveManager();
            doToEachEngine(stop_action,new KillEngineOnAnyException("stop_failure") );
        }
        // Remaining budget, never below 10 ms. A timeout of 5000 after 4800 ms of engine stops
        // gives 200; after 6000 ms it gives 10.
        final boolean result = _thread_controller.stop(Math.max(10, timeout_ms - (System.currentTimeMillis()-sendstop)));
        // Engines are reset even when the collectors did not stop in time.
        deactivate();
        // put the thread pool in a fast kill state
        EXECUTOR_SERVICE.setCorePoolSize(1);
        EXECUTOR_SERVICE.setMaximumPoolSize(1);
        return result;
    }

    /**
     * Validates all engines for playback and disables those that fail.
     */
    public void prepareEngines() throws Exception {
        // Filled only by the reduce action, which runs on the calling thread after every engine
        // task has been collected.
        final Queue<EngineConfiguration> invalid = new LinkedList<EngineConfiguration>();
        final int engine_capacity_override = SystemProperties.getInstance().getRemoteEngineCapacityOverride();
        final PerEngineAction validate_action = new PerEngineAction() {
            @Override
            public void call(EngineCallResult result) {
                try {
                    result._engine_monitor.validateForPlayback();
                    // Zero or a negative override leaves the engine's capacity unchanged.
                    if (engine_capacity_override > 0) {
                        result._engine_monitor.getEngine().setMaximumCapacity(engine_capacity_override);
                    }
                } catch (Exception e) {
                    result._exception = e;
                }
            }
        };

        final ReduceAction collect_invalid_engines = new ReduceAction() {
            @Override
            public void call(Collection<EngineCallResult> results) {
                for (final EngineCallResult result : results) {
                    if (result._exception == null) continue;
                    final EngineConfiguration config = result._engine_monitor.getConfiguration();
                    Debug.log.out("Error enabling engine " + config.getEngineName() ,result._exception);
                    invalid.offer(config);
                }
            }
        };
        synchronized (_playback_manager) {
            doToEachEngine(validate_action, collect_invalid_engines);
            EngineConfiguration config;
            // Engines are disabled only after all validations have returned.
            while ((config = invalid.poll()) != null) {
                config.disable();
            }

            // Runs only if the playback manager reports no monitors once the failing engines are
            // disabled.
            if (!_playback_manager.hasMonitors()) {
                // fall back to the local engine when no engines are available
                config = LocalEngineConfiguration.INSTANCE;
                _playback_manager._config_manager.addConfiguration(config);
                // The local configuration is created with auto-enable off, so it is switched on
                // here.
                config.setAutoEnable(true);
                config.enable();
            }
        }
    }

    /**
     * Adds users to each engine according to the given distribution.
     *
     * @param new_user_map the number of users per engine and testcase
     * @param over_milliseconds the time over which the users are added
     */
    public void addUsersToEngines(final UserDistributionMap new_user_map, final long over_milliseconds) {
        validateActiveManager();
        final PerEngineAction add_users_action = new PerEngineAction() {
            @Override
            public void call(EngineCallResult result) {
                try {
                    final iPlaybackEngine engine = result._engine_monitor.getEngine();
                    // The array has one slot per testcase index. Each t.i must fall in 0..size-1,
                    // otherwise the exception is recorded and the engine is killed.
                    final int[] num_users = new int[new_user_map.getTestcaseIndices().size()];
                    for (final TestcaseIndex t : new_user_map.getTestcaseIndices()) {
                        // The engine index is the engine's position in the playback manager's list
                        // when the task was submitted.
                        num_users[t.i] = new_user_map.getUsers(new EngineIndex(result._engine_id), t);
                    }
                    engine.addUsers(num_users, over_milliseconds);
                } catch (Exception e) {
                    result._exception = e;
                }
            }
        };
        final ReduceAction handle_exceptions = new ReduceAction() {
            @Override
            public void call(Collection<EngineCallResult> results) {
                for (final EngineCallResult result : results) {
                    // connection failures are recorded but do not kill the engine
                    if (result._exception instanceof ConnectException) {
                        result._engine_monitor.reportError(result._exception);
                        EngineError.storeErrorInTest("add_users_failure",
                                result._engine_monitor.getConfiguration().getEngineName(), result._exception, null,
                                result._request_time, SaveSchedulingPriority.DEEP_SAVE);
                        continue;
                    }
                    // Every other failure kills the engine, tagged with the request time of its
                    // call.
                    if (result._exception != null) {
                        _playback_manager.kill(result._engine_monitor,result._exception,"add_users_failure",EngineTestManager.this._test_name,result._request_time);
                    }
                }
            }
        };
        doToEachEngine(add_users_action, handle_exceptions);
    }

    /**
     * Class for catching engines that fail at a {@link PerEngineAction} and capturing additional data needed
     * for post-mortem processing and error tracking.
     *
     */
    public static class EngineCallResult {
        /**
         * The id is the engine's list position at submission.
         */
        EngineCallResult(EngineMonitor monitor, int id) {
            _engine_monitor = monitor;
            _engine_id = id;
        }
        /**
         * Stays -1 until set. It is set again when the task actually starts, so it reflects
         * execution time rather than queueing time.
         */
        public long _request_time = -1;
        public final int _engine_id;
        public final EngineMonitor _engine_monitor;
        public Exception _exception = null;
    }
    /**
     * Interface that allows the caller to examine the state of the per-engine action as a group.
     *
     */
    public interface ReduceAction {
        /**
         * Implement to create a new grouped action or process that must be run after all
         * {@link PerEngineAction}s have completed.
         *
         * @param results the results of the per-engine actions being reduced by this operation.
         */
        void call(Collection<EngineCallResult> results);
    }
    /**
     * Implementation that kills any engine on which a {@link PerEngineAction} fails.
     *
     */
    public class KillEngineOnAnyException implements ReduceAction {
        private final String _failure_name;

        /**
         * This is an inner class, so it needs an enclosing manager, whose playback manager and
         * test name it uses.
         */
        public KillEngineOnAnyException(String failure_name) {
            _failure_name = failure_name;
        }
        // Description copied from interface: ReduceAction
        @Override
        public void call(Collection<EngineCallResult> results) {
            for (final EngineCallResult result : results) {
                if (result._exception == null) continue;
                _playback_manager.kill(result._engine_monitor,result._exception,_failure_name,EngineTestManager.this._test_name,result._request_time);
            }
        }
    }

    /**
     * Functional interface for actions that must be taken on all {@linkplain EngineMonitor}s associated witht his
     * controller.
     *
     */
    public interface PerEngineAction {
        void call(EngineCallResult result) throws RemoteException, NotBoundException;
    }
    /**
     * Tasks are submitted under the playback manager lock but awaited outside it. The queue is
     * unbounded, so at most the pool size engines are contacted at once. reduce_action may be
     * null, in which case failures are dropped.
     */
    public void doToEachEngine(final PerEngineAction per_engine_action, final ReduceAction reduce_action) {
        final List<Future<EngineCallResult>> tasks;

        // the engine list is read and the tasks are submitted while holding the playback manager lock
        synchronized (_playback_manager) {
            final List<EngineMonitor> engines = _playback_manager.getEngineList();
            tasks = new ArrayList<Future<EngineCallResult>>(engines.size());

            for (final ListIterator<EngineMonitor> li = engines.listIterator(); li.hasNext();) {
                final EngineMonitor monitor = li.next();
                // After next(), previousIndex() is the current engine's position.
                final EngineCallResult result = new EngineCallResult(monitor, li.previousIndex());
                result._request_time = System.currentTimeMillis();
                tasks.add(EXECUTOR_SERVICE.<EngineCallResult>submit(new Callable<EngineCallResult>() {
                    @Override
                    public EngineCallResult call() throws Exception{
                        try {
                            result._request_time = System.currentTimeMillis();
                            per_engine_action.call(result);
                            return result;
                        } catch (Exception e) {
                            // Exceptions become part of the result, so get() normally succeeds.
                            // Only an Error makes get() throw.
                            result._exception = e;
                        }
                        return result;
                    }
                }));
            }
        }

        // Collect the results of all tasks for the reduce action.
        final Collection<EngineCallResult> results = new ArrayList<EngineCallResult>(tasks.size());

        boolean interrupted = false;
        for (final Future<EngineCallResult> task : tasks) {
            while (true) {
                try {
                    results.add(task.get());
                    break;
                } catch (InterruptedException ie) {
                    Debug.log.out("EngineTestManager.doToEachEngine() - interrupted while waiting for tasks to complete:",ie);
                    // After an interrupt the waiting goes on, so the reduce action gets every
                    // result; the interrupt status is restored afterwards.
                    interrupted = true;
                } catch (Exception ex) {
                    Debug.log.out("EngineTestManager.doToEachEngine() - engine task failed:",ex);
                    // A task that failed outright is left out of the results given to the reduce
                    // action.
                    break;
                }
            }
        }

        try {
            if (reduce_action != null) reduce_action.call(results);
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Executes an action on all engines, temporarily enlarging the thread pool to the given size if it is
     * currently smaller.
     *
     * @param per_engine_action executed on each engine
     * @param reduce_action executed after all engines have completed the per-engine action
     * @param throttle the number of threads to use while executing the action, if positive and larger than
     * the current pool size.
     */
    public void doToEachEngine(final PerEngineAction per_engine_action, final ReduceAction reduce_action, int throttle){
        // The pool only ever grows here. For example, with a pool of 2 and a throttle of 8 the
        // call runs with 8 threads, then returns to 2.
        final int save_size = EXECUTOR_SERVICE.getCorePoolSize();
        if (0 < throttle && throttle > save_size) {
            // configure
            try {
                EXECUTOR_SERVICE.setMaximumPoolSize(throttle);
                EXECUTOR_SERVICE.setCorePoolSize(throttle);
                doToEachEngine(per_engine_action,reduce_action);
            } finally {
                // The size is restored even if the action or the reduce action throws.
                EXECUTOR_SERVICE.setCorePoolSize(save_size);
                EXECUTOR_SERVICE.setMaximumPoolSize(save_size);
            }
        } else doToEachEngine(per_engine_action,reduce_action);
    }

    /**
     * Apply user context play mode to each engine, falling back to the old play mode if the engine
     * rejects the new one with a {@link RemoteException}.
     *
     * @param playmode new play mode
     */
    public void applyUserContextPlayMode(final PlayMode playmode) {
        final PerEngineAction apply_user_context_play_mode_action = new PerEngineAction() {
            @Override
            public void call(EngineCallResult result) {
                try {
                    final iPlaybackEngine engine = result._engine_monitor.getEngine();
                    try {
                        engine.applyUserContextPlayMode(playmode);
                    } catch (RemoteException re) {
                        int oldmode;
                        try {
                            // Falls back to the mode's integer form. If the mode has none, the
                            // original RemoteException is rethrown and the engine is killed.
                            oldmode = playmode.getOldPlayMode();
                        } catch (UnsupportedOperationException uoe) {
                            Debug.log.out("Unable to downgrade playmode for engine: "
                                    + playmode, uoe);
                            throw re; // throw the actual error that occurred
                        }
                        // A failure in this retry is also recorded, and the engine is killed.
                        engine.applyUserContextPlayMode(oldmode);
                    }
                } catch (Exception e) {
                    result._exception = e;
                }
            }
        };
        validateActiveManager();
        synchronized (_playback_manager) {
            // Checked again under the lock, because the active test may have changed while waiting
            // for it.
            validateActiveManager();
            doToEachEngine(apply_user_context_play_mode_action, new KillEngineOnAnyException("play_mode_failure"));
        }
    }

    /**
     * Set the live data configuration on each engine.
     *
     * @param set_ids collection of set ids to collect
     * @param sample_period time between live data samples in milliseconds.
     */
    public void setLiveDataConfiguration(final Collection<Integer> set_ids, final int sample_period) {
        final PerEngineAction set_live_data_config = new PerEngineAction() {
            @Override
            public void call(EngineCallResult result) {
                try {
                    result._engine_monitor.getEngine().setLiveDataConfiguration(set_ids, sample_period);
                } catch (Exception e) {
                    result._exception = e;
                }
            }
        };
        validateActiveManager();
        synchronized (_playback_manager) {
            validateActiveManager();
            doToEachEngine(set_live_data_config, new KillEngineOnAnyException("live_data_failure"));
        }
    }

    /**
     * Waits for existing data collection threads to finish and stop samples from being
     * placed in the target object.
     * 
     * @param monitor the engine monitor to 'clean up'
     */
    public void prepareMonitorForTestChange(EngineMonitor monitor) {
        // Collection threads must finish with the old service before the live engine reference is
        // reset.
        monitor.awaitServiceChange(_sample_park);
        monitor.resetLiveEngineReference();
    }

    /** State object for tracking whether samples should continue to be added to the test. */
    private final GroupParkPoint _sample_park = new GroupParkPoint();

    /** Name of the test run on the engines controlled by the {@linkplain #_playback_manager} */
    private final String _test_name;

    /** minimum number of threads in the {@linkplain #EXECUTOR_SERVICE} */
    public static final int MIN_PARALLELISM =
                SystemProperties.getInstance().getMinimumEngineCommandThreadPoolSize();
    /**
     * Upper bound on the size chosen by callibrateThreadPool().
     */
    public static final int MAX_PARALLELISM =
            SystemProperties.getInstance().getMaximumEngineCommandThreadPoolSize();
    /** default number of threads in the {@linkplain #EXECUTOR_SERVICE} */
    public static final int DEFAULT_PARALLELISM =
            SystemProperties.getInstance().getEngineCommandParallelism();
    /**
     * Executor for submitting control commands to multiple engines in parallel processes.
     */
    private static final ThreadPoolExecutor EXECUTOR_SERVICE =
            new ThreadPoolExecutor(1,1,15,TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
}
