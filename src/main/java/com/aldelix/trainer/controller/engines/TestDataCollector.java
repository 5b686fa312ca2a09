/*
 * Collects test samples from a playback engine. When the collector runs, it first starts the
 * engine synchronously through a startup task and then enters the base collection loop. That loop
 * pulls test sample lists from the engine and maps them through the live test's metric set map. On
 * a sample collection error the collector stops itself, but only when the test manager's thread
 * controller is already stopped. At the end of the sample list it copies the engine's diagnostic
 * log into the active engine definition and stops itself. If stopIfActive returns true while the
 * controller status is 1, it also asks the playback manager to kill the engine as a premature
 * termination.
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

class TestDataCollector extends DataCollector 
{
	final private EngineTestManager _test_manager;
    
	final FutureTask<?> _startup_task;
	
    public TestDataCollector(EngineMonitor monitor, EngineTestManager testManager, ThreadFactory factory)
    {
        super(monitor, factory, SaveSchedulingPriority.DEEP_SAVE);
        _test_manager = testManager;
        // The task reports an OutOfMemoryError to OOMMonitor before rethrowing it; FutureTask.run
        // captures any throwable, including that rethrown error, instead of letting it escape
        // run().
        _startup_task = new FutureTask<Void>(new Callable<Void>()
        {
          @Override
          public Void call()
            throws Exception
          {
            try
            {
              TestDataCollector.this._monitor.getEngine().start();
              return null;
            }
            catch (OutOfMemoryError error)
            {
              OOMMonitor.notifyOOM(error);
              throw error;
            }
          }
        });
    }

	@Override
	public void run() 
	{
		// Startup runs on the collector's own thread before the base loop, and because FutureTask
		// captures failures the loop is entered even if the engine start threw.
		_startup_task.run();
		super.run();
	}
	
    @Override
	protected List<EngineSampleList> gatherSamplesFromEngine(iPlaybackEngine engine) throws InterruptedException, RemoteException
	{
		// Delegates directly to the engine; the signature lets interruption and remote failures
		// propagate to the base loop's error handling.
		return engine.waitForNextTestSamples();
	}

    @Override
	protected MetricSetMap getActiveMap(LiveMetricService service)
	{
		return service.getTest().getMetricSetMap();
	}

    @Override
	protected void handleSampleCollectionError(Throwable ex, LiveMetricService service, long req_time)
    {
    	super.handleSampleCollectionError(ex, service, req_time);
    	// The base handling always runs first; collection is stopped only when the thread
    	// controller is already stopped, otherwise it carries on after the error.
    	if(_test_manager._thread_controller.isStopped())
		{
			//case where active test has failed
    		this.stopIfActive();
		}
    }

	private void collectEngineLogs() throws IOException, NotBoundException
	{
		EngineMetricSetDefinition def = _monitor.getActiveEngineDefinitions();
		if (def == null)
			return;

		// collect and store the engine's log file
		iPlaybackEngine engine = _monitor.getEngine();
		// The request is bounded by the configured log size capture limit; a null block means
		// nothing is stored and the engine log is not reset.
		DataBlock block = engine.collectDiagnosticLog(SystemProperties.getInstance().getEngineLogSizeCaptureLimit());
		if (block == null)
			return;
		
		def.setLogFile(block);
		
		// then reset the file on the engine now that it has been collected
		engine.resetDiagnosticLog(block.getInputLength());
	}    
    
	@Override
	protected void handleEndOfSampleList() throws IOException, NotBoundException
	{
		super.handleEndOfSampleList();
		// after the sample list is flushed, collect the engine's diagnostic log
		collectEngineLogs();
		if (_debug_process_sample_list)
			Debug.log.out(Thread.currentThread().getName() 
					+ " received end of sample list cache, terminating");
		boolean was_stopping = this.stopIfActive();
		
		// status 1: test is still running
		if(was_stopping && LoadtestController.getInstance().getStatus()==1)
		{
			//unexpected end of data collection.
			LiveMetricService testservice=_last_test_collection_service;
			String testname =null;
			if(testservice !=null)
				testname= testservice.getTest().getName();
			
			// Example: stopIfActive returns true while the controller status is 1, so the engine
			// is killed with a "Premature engine test termination" exception; testname stays null
			// if no test collection service was recorded.
			_test_manager.getPlaybackManager().kill(_monitor, new Exception("Premature engine test termination"),null, testname, System.currentTimeMillis());
		}
		
	}
}
