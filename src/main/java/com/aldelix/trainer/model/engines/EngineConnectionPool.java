/*
 * Groups engine connection work. Manual enable tasks go to a completion-service queue backed by
 * EngineConfigurationManager's engine task service. That queue is part of the compound job queue
 * exposed by getJobQueue. A CloudEngineConnectionPool created for this pool serves as the cloud
 * connection monitor.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.ConfigurationEnableTask;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.dalvinia.util.progress.CompletionServiceQueue;
import com.dalvinia.util.progress.CompoundJobQueue;
import com.dalvinia.util.progress.ConcurrentJobQueue;

public final class EngineConnectionPool {

    public ConcurrentJobQueue getJobQueue() {

        return _job_queue;
    }

    public CloudEngineConnectionMonitor getCloudConnectionMonitor() {

        return _cloud_pool;
    }

    public void scheduleManualEngineConnection(EngineConfiguration config, boolean add_to_manager) {

        ConfigurationEnableTask task = new ConfigurationEnableTask(config, add_to_manager);
        // Every scheduled task is set to notify automatic-enable listeners if it fails.
        task.setNotifyAutomaticEnableListenersOnFailure(true);
        // Submission only queues the task, and the caller does not wait for it to finish.
        _manual_engine_pool.submit(task);
    }

    EngineConnectionPool() {

        // Registering the manual queue makes its tasks part of the compound queue that getJobQueue
        // returns.
        _job_queue.addQueue(_manual_engine_pool);
        // Built in the constructor because it needs this pool.
        _cloud_pool = new CloudEngineConnectionPool(this);
    }

    final CompoundJobQueue _job_queue = new CompoundJobQueue();
    private final CompletionServiceQueue<EngineConfiguration> _manual_engine_pool
            = new CompletionServiceQueue<EngineConfiguration>(EngineConfigurationManager.INSTANCE.getEngineTaskService());
    private final CloudEngineConnectionPool _cloud_pool;
}
