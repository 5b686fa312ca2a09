package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.util.threads.GroupParkPoint;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadFactory;

/**
 * {@linkplain DataCollector} that collects live data from an engine for the active {@link LiveMetricService},
 * saving it with live save priority.
 *
 */
class LiveDataCollector extends DataCollector {
    /** Monitor for the engine on which this collector will be fetching data */
    public LiveDataCollector(EngineMonitor monitor, ThreadFactory factory) {
        super(monitor,factory,SaveSchedulingPriority.LIVE_SAVE);
    }
    @Override
    protected List<EngineSampleList> gatherSamplesFromEngine(iPlaybackEngine engine) throws InterruptedException, RemoteException {
        UUID testid = null;
        // The field is read once, so the null check and the use see the same value even if
        // prepareForServiceChange clears it meanwhile.
        final LiveMetricService service = _last_test_collection_service;
        if (service != null) {
            testid = service.getTest().getTestId();
        }
        final EngineSampleList esl = engine.waitForNextLiveSamples(testid);
        // When the engine returns no samples, this returns null rather than an empty list.
        if (esl == null) return null;
        return Collections.singletonList(esl);
    }
    @Override
    protected MetricSetMap getActiveMap(LiveMetricService service) {
        return service.getLiveSetMap();
    }
    @Override
    protected void handleEndOfSampleList() throws IOException, NotBoundException {
        super.handleEndOfSampleList();
        if (_debug_process_sample_list) {
            Debug.log.out("LiveDataCollector - received termination from live service, pausing to allow test controller resynchronization");
        }
        // introduce a pause in giving control commands to the engine so that subsequent
        // live service updates have a chance to occur
        if (_command_queue.isEmpty()) pauseForCommunicationReset();
    }
    @Override
    protected void runCollectionTask() throws InterruptedException {
        // run the ping before running engine commands
        _monitor.ping();
        flushCommandQueue();
        super.runCollectionTask();
    }
    private void flushCommandQueue() throws InterruptedException {
        // Points are polled until the queue is empty. Each park completes before the next point is
        // taken.
        for (GroupParkPoint gpp; (gpp = _command_queue.poll()) != null;) {
            gpp.park();
        }
    }
    /**
     * The service is cleared so the next collection passes a null test id until a new service is
     * recorded.
     */
    void prepareForServiceChange(GroupParkPoint gpp) {
        _command_queue.add(gpp);
        _last_test_collection_service = null;
    }
    private final ConcurrentLinkedQueue<GroupParkPoint> _command_queue =
            new ConcurrentLinkedQueue<GroupParkPoint>();
}
