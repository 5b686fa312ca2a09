/*
 * Runs a test's data collection on a playback engine: run() first starts the engine through a
 * FutureTask on the calling thread, then enters the base DataCollector loop. That loop pulls
 * samples with waitForNextTestSamples and maps them through the live test's MetricSetMap. A
 * collection error stops the collector only once the test manager's thread controller reports
 * stopped. At the end of the sample list the engine's diagnostic log is attached to the active
 * engine definitions, the collector stops, and, while the controller status is 1, the playback
 * manager is told the engine ended early.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.vm.OOMMonitor;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

class TestDataCollector extends DataCollector {


    public TestDataCollector (EngineMonitor lem, EngineTestManager etm, ThreadFactory factory){
        super(lem, factory, SaveSchedulingPriority.DEEP_SAVE);
        _test_manager = etm;
        
        //Starts the engine when this collector begins running
        _startup_task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    _monitor.getEngine().start();
                } catch (OutOfMemoryError ex) {
                    // Report the out-of-memory error to the monitor, then rethrow it so the
                    // FutureTask records it as the task's failure.
                    OOMMonitor.notifyOOM(ex);
                    throw ex;
                }
                return null;
            }
        });
    }
    
    
    /**
     *  {@inheritDoc}
     */
    @Override
    public void run() {
        
        // FutureTask.run keeps any exception from start() inside the future instead of throwing
        // it, so super.run() still runs; other code in the package can read the outcome through
        // _startup_task.
        _startup_task.run();
        super.run();
    }
    
    
    /**
     *  Collects the next samples from the load engine.
     */
    @Override
    protected List<EngineSampleList> gatherSamplesFromEngine(iPlaybackEngine engine) throws InterruptedException, RemoteException {
        return engine.waitForNextTestSamples();
    }
    
    
    /**
     *  Returns the current mapping for metrics.
     */
    @Override
    protected MetricSetMap getActiveMap(LiveMetricService service) {
        return service.getTest().getMetricSetMap();
    }
    
    
    /**
     *  Handles errors thrown when collecting the next sample, stopping this
     * collector if the test has been stopped.
     */
    @Override
    protected void handleSampleCollectionError(Throwable ex, LiveMetricService service, long req_time){
        super.handleSampleCollectionError(ex, service, req_time);
        
        //Look for normal termination
        if(_test_manager._thread_controller.isStopped()){
            // Errors while the test is still running are left to the base handling; only a stopped
            // test ends this collector.
            stopIfActive();
        }
    }


    /**
     *  Collects the diagnostic log from the engine that was generated during the test
     * and attaches it to the active engine definitions.
     */
    private void collectEngineLogs() throws IOException, NotBoundException{
        EngineMetricSetDefinition def = _monitor.getActiveEngineDefinitions();
        if(def == null) return;
        
        iPlaybackEngine engine = _monitor.getEngine();
        // The capture size is bounded by the configured engine log capture limit; a null block
        // means nothing was captured and the definitions are left unchanged.
        DataBlock block = engine.collectDiagnosticLog(SystemProperties.getInstance().getEngineLogSizeCaptureLimit());
        if(block == null) return;
        
        def.setLogFile(block);
        // The reset is given the input length of the block just captured, tying it to the amount
        // of log read.
        engine.resetDiagnosticLog(block.getInputLength());
    }



    /**
     *  {@inheritDoc}
     */
    @Override
    protected void handleEndOfSampleList() throws IOException, NotBoundException {
        super.handleEndOfSampleList();
        // Logs are collected before stopping, while the engine and its active definitions are
        // still reachable through the monitor.
        collectEngineLogs();
        
        if(_debug_process_sample_list) Debug.log.out(Thread.currentThread().getName() + " received end of sample list cache, terminating");
        
        
        boolean stopping = stopIfActive();

        
        // Only when stopIfActive returns true is the end reported, and then only while the
        // controller status is 1.
        if(stopping){
            if(LoadtestController.getInstance().getStatus() == 1){
                
                //Report the premature termination to the playback manager
                LiveMetricService testservice = _last_test_collection_service;
                String testname = null;
                // No test collection service recorded leaves the name null; the kill report is
                // still sent.
                if(testservice != null)  testname = testservice.getTest().getName();
                _test_manager.getPlaybackManager().kill(_monitor, new Exception("Premature engine test termination"), null, testname, System.currentTimeMillis());
            }
        }
    }
    
    
    //Data
    
    private final EngineTestManager _test_manager;
    final FutureTask<?> _startup_task;
}
