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
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadFactory;

/**
 * Collects live samples from one engine, one list per wait. Queued service changes hold the
 * collector before its next run.
 */
class LiveDataCollector extends DataCollector {
   /**
    * Park points queued by pending service changes; each is parked on before the next collection run.
    */
   private final ConcurrentLinkedQueue< GroupParkPoint > _command_queue = new ConcurrentLinkedQueue< GroupParkPoint >();

   public LiveDataCollector ( EngineMonitor monitor, ThreadFactory factory ) {
      super( monitor, factory, SaveSchedulingPriority.LIVE_SAVE );
   }

   @Override
   protected List< EngineSampleList > gatherSamplesFromEngine ( iPlaybackEngine engine ) throws InterruptedException, RemoteException {
      EngineSampleList live_samples = engine.waitForNextLiveSamples();

      if ( live_samples == null ) {
         // null was sent from the engine back to us, which means that live status has been deactivated
         return null;
      }

      return Collections.singletonList( live_samples );
   }

   @Override
   protected MetricSetMap getActiveMap ( LiveMetricService metrics ) {
      return metrics.getLiveSetMap();
   }

   @Override
   protected void handleEndOfSampleList () throws IOException, NotBoundException {
      super.handleEndOfSampleList();

      if ( _debug_process_sample_list ) {
         Debug.log.out( "LiveDataCollector - received termination from live service, pausing to allow test controller resynchronization" );
      }

      // Pause only when no service change is pending
      if ( _command_queue.isEmpty() ) {
         // When a change is pending, the collector is held in flushCommandQueue on its next run
         // instead.
         pauseForCommunicationReset();
      }
   }

   @Override
   protected void runCollectionTask () throws InterruptedException {
      // Always ping once for a regular load check
      _monitor.ping();

      // Wait on any pending service changes before collecting again
      flushCommandQueue();

      super.runCollectionTask();
   }

   /**
    * Parks on each queued point in arrival order; each park returns once its point is released, or
    * throws on interrupt.
    */
   private void flushCommandQueue () throws InterruptedException {
      GroupParkPoint live_service_latch;

      while ( ( live_service_latch = _command_queue.poll() ) != null ) {
         live_service_latch.park();
      }
   }

   /**
    * The park point is queued before the service is cleared, so the next run parks on it before
    * collecting again. The concurrent queue lets changes be queued while the collector runs.
    */
   void prepareForServiceChange ( GroupParkPoint live_service_latch ) {
      _command_queue.add( live_service_latch );

      // Force the collection service to be refreshed on the next run.
      _last_test_collection_service = null;
   }
}
