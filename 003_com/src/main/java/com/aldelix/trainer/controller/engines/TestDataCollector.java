/*
 * Collects live samples from one engine during a test. Its thread first runs a task that starts
 * the engine, then the inherited collection loop, which here blocks on the engine for each batch
 * of test samples. When the engine signals the end of its sample list, the engine's diagnostic log
 * is attached to its metric definitions and collection stops.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.util.threads.ThreadGroupController;
import com.dalvinia.vm.OOMMonitor;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

class TestDataCollector extends DataCollector {



    public TestDataCollector(EngineMonitor monitor, EngineTestManager owner, ThreadFactory daemon_thread_factory) {
        super(monitor, daemon_thread_factory, SaveSchedulingPriority.DEEP_SAVE);
        _thread_controller = owner._thread_controller;
        // Wrapping startup in a FutureTask lets other code read its outcome, including any
        // exception, through get() on _startup_task.
        _startup_task = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    _monitor.getEngine().start();
                } catch (OutOfMemoryError oom) {
                    OOMMonitor.notifyOOM(oom);
                    throw oom;
                }
                return null;
            }
        });
    }

    @Override
    public void run() {
        // FutureTask.run does not throw, so the collection loop starts even if engine startup
        // failed; that failure shows only through the task's get().
        _startup_task.run();
        super.run(); 
   }

    @Override
    protected List<EngineSampleList> gatherSamplesFromEngine(iPlaybackEngine engine) throws InterruptedException, RemoteException {
        return engine.waitForNextTestSamples();
    }

    @Override
    protected MetricSetMap getActiveMap(LiveMetricService monitored_test) {
        return monitored_test.getTest().getMetricSetMap();
    }

    @Override
    protected void handleSampleCollectionError(Throwable ex, LiveMetricService monitored_test, long query_elapsed_ns) {
        super.handleSampleCollectionError(ex, monitored_test, query_elapsed_ns);
        // Once the owner's thread group is stopped, a collection error also stops this collector.
        if (_thread_controller.isStopped()) {
            this.stopIfActive();
        }
    }

    private void collectEngineLogs() throws IOException, NotBoundException {
        EngineMetricSetDefinition engine_data = _monitor.getActiveEngineDefinitions();
        if (engine_data == null) {
            return;
        }        
        iPlaybackEngine vup = _monitor.getEngine();
        // The log is capped at the configured capture limit, and a null block means there is
        // nothing to attach.
        DataBlock diagnostic_log = vup.collectDiagnosticLog(SystemProperties.getInstance().getEngineLogSizeCaptureLimit());
        if (diagnostic_log == null) {
            return;
        }
        engine_data.setLogFile(diagnostic_log);
        // The engine's log is reset by the captured block's input length only after the block is
        // stored on the definitions.
        vup.resetDiagnosticLog(diagnostic_log.getInputLength());    
    }

    @Override
    protected void handleEndOfSampleList() throws IOException, NotBoundException {
        super.handleEndOfSampleList();
        // If log collection throws IOException or NotBoundException, the exception propagates and
        // stopIfActive below is not reached.
        this.collectEngineLogs();
        if (_debug_process_sample_list) {
            Debug.log.out(Thread.currentThread().getName() + " received end of sample list cache, terminating");
        }
        this.stopIfActive();

    }

    private final ThreadGroupController _thread_controller;
    final FutureTask<?> _startup_task;

}
