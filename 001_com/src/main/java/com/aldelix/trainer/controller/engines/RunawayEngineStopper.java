package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.vm.OOMMonitor;

/**
 * Daemon thread that attempts to bring an engine out of a zombie process.
 *
 */
class RunawayEngineStopper implements Runnable {
    final String _test_name;
    private final EngineConfiguration _config;
    /**
     * Instantiate the worker with the target engine config and test name.
     */
    private RunawayEngineStopper(EngineConfiguration ec, String test_name) {
        _test_name = test_name;
        _config = ec;
    }
    /**
     * Starts a daemon thread that repeatedly attempts to push a post-mortem
     * {@link iPlaybackEngine#stopTest(String)} command to the engine until it succeeds.
     */
    public static void scheduleStop(EngineConfiguration config, String test_name, EnginePlaybackManager manager) {
        // The thread joins the playback manager's dead-engine thread group.
        final Thread thread = new Thread(
                manager._dead_engines,
                new RunawayEngineStopper(config, test_name),
                "Runaway Engine Test stopper for " + config.getEngineName());
        // Daemon, so an engine that never answers cannot keep the VM alive.
        thread.setDaemon(true);
        try {
            thread.start();
        } catch (OutOfMemoryError e) {
            OOMMonitor.notifyOOM(e);
            throw e;
        }
    }
    @Override
    public void run() {
        boolean success = false;
        do {
            try {
                // Waits before every attempt, including the first.
                Thread.sleep(POST_MORTEM_STOP_RETRY);
                final boolean result = _config.connectToEngine().stopTest(_test_name);
                if (_debug_engine_post_mortem_stop) {
                    if (result) {
                        Debug.log.out("RemoteEngineConfiguration$DeadEngineStopper - stopped test " +
                                _test_name + " on engine " + _config.getEngineName());
                    } else {
                        Debug.log.out("RemoteEngineConfiguration$DeadEngineStopper - reconnected to engine " +
                                _config.getEngineName() + ", but test " + _test_name + " is no longer running");
                    }
                }
                // A false result still ends the loop, because it means the test is no longer
                // running on the engine.
                success = true;
            } catch (Throwable t) {
                // never give up trying to stop the engine
                if (_debug_engine_post_mortem_stop) Debug.log.out("RemoteEngineConfiguration$DeadEngineStopper",t);
            }
        } while (!success);
    }
    /** If true, logging of post-mortem engine stop commands is enabled. */
    public static boolean _debug_engine_post_mortem_stop = DebugProperties.getDebugState("RunawayEngineStopper.progress");
    /** Delay in milliseconds before each attempt to push a post-mortem stop command to an engine. */
    static final long POST_MORTEM_STOP_RETRY =
            SystemProperties.getInstance()
                            .getEnginePostMortemStopRetryDelay()
                            .toMilliSeconds();
}
