package com.dalvinia.servers;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SampleSaveEvent;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.DataCollectionListener;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SampleDefinitionChangedException;
import com.dalvinia.util.Duration;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class provides common implementations for server monitors that use
 * an ISystemPerformanceMonitor.  Subclasses provide the details regarding
 * closing the actual monitor instance, but any common behaviors and operations
 * are contained here.</p>
 * 
 * <p>Objects of this class observe the monitor for data collection events
 * and reload their definitions when the monitor indicates a sample definition
 * change occurred.</p>
 */
abstract class ServerSpmMonitor<M extends ISystemPerformanceMonitor>
    extends ServerMonitor
{
// constructor
  /**
   * Common constructor for subclasses to provide a new instance of a monitor
   * corresponding to the configuration provided.
   *
   * @throws IllegalArgumentException when monitor is null
   */
  protected ServerSpmMonitor(ServerMonitorConfiguration config, M monitor)
  {
    // base-class initialization
    super(config);
    
    // pre-condition
    if(monitor == null) throw new IllegalArgumentException();
    
    // passed tests, assign final monitor field
    _performance_monitor = monitor;
  } // end constructor

  
  // protected final fields and methods for subclass visibility
  /**
   * The performance monitor instance used to collect data for this server
   * configuration; never null.
   */
  protected final M _performance_monitor;
  
  /**
   * closes the performance monitor; invoked by disable() before the
   * base class disable implementation runs.
   */
  protected abstract void closePerformanceMonitor() throws PerformanceMonitorException;
  /**
   * Collection is paused first so no sample arrives from a monitor being closed. A failed close is
   * only logged, and the base disable() still runs and returns its set id.
   */
  @Override
  protected int disable()
  {
    // if monitor listener is currently active, terminate it and its access to
    // the performance monitor instance.
    pauseSampleCollection(null);
    
    // close the current performance monitor
    try
    {
      closePerformanceMonitor();
    } catch (PerformanceMonitorException pme)
    {
      Debug.log.out("ServerMonitor - unable to close performance monitor", pme);
    } // end ensure our monitor instance is closed

    // invoke super's handle now that the monitor is gone.
    return super.disable();
  } // end disable()
   
  /**
   * Prepare for test data collection, ensuring the SPM test collector of the
   * test manager is prepared.
   */
  @Override
  protected void prepareForTest( ServerTestManager stm )
  {
    // Base preparation runs before the test manager's SPM collector is prepared.
    super.prepareForTest(stm);
    
    // ensure the SPM test collector is ready for this test
    stm.ensureSpmTestCollectorPrepared();
  } // end prepareForTest()
  
  @Override
  protected void updateMetricDefinitions(LiveMetricService service)
  {
    // A configurable service resets the clock here. For a live test, startTest() does the reset.
    if ( service instanceof ConfigurableLiveService )
    {
      resetElapsedTimeClockTo( service );
    } // end when resetting elapsed time clock
    
    reloadDefinitions( service );
  } // end default update method updateMetricDefinitions(service)
  
  @Override
  protected boolean updateMetricDefinitions( LiveMetricService service,
                                             List<MetricDefinition> definitions,
                                             int sampleset_id )
  {
    // The model lock is held across the base update and the clearing of _last_sample.
    // saveLastSample() therefore cannot pair an old sample with new definitions.
    synchronized ( getModelModificationLock() )
    {
      boolean result
          = super.updateMetricDefinitions( service, definitions, sampleset_id );
      if ( result )
      {
        // the last sample no longer matches the new definitions
        _last_sample = null;
      } // end when definition was updated
      
      return result;
    } // end synchronization
  } // end updateMetricDefinitions(service, definitions, sample_id)
  
  @Override
  protected void pauseSampleCollection( MonitorPauseController ignored )
  {
    // Does nothing if collection is already paused; disable() passes null for the controller.
    if ( _listener == null ) return;
    
    // stop listener from receiving events through monitor
    _performance_monitor.removeDataCollectionListener( _listener );
    
    // remove local reference to existing listener
    _listener = null;
  } // end pauseSampleCollection()
  
  @Override
  protected void resumeSampleCollection()
  {
    // Does nothing if a listener is already installed, so a monitor has at most one SampleReceiver
    // registered.
    if ( _listener != null ) return;
    
    // setup and store a new listener object for this monitor
    // install this new listener with the monitor instance
    _performance_monitor
        .addDataCollectionListener(
            _listener = new SampleReceiver()
          );
  } // end resumeSampleCollection()
  
  @Override
  protected void startTest()
  {
    // synchronize the monitor's elapsed time with the start of the active test
    resetElapsedTimeClockTo( _manager.getActiveService() );
  } // end startTest()
  
  @Override
  protected void stopTest() { /* nothing to do here for an SPM monitor */ }
  
  // private methods ----------------------------------------------------------
  /**
   * resets the monitor's counters to start at the start time of the test
   * of the given service.
   */
  private void resetElapsedTimeClockTo( LiveMetricService service )
  {
    // The offset is the test start minus now, negative once the test is running. A test started
    // 5000 ms ago gives -5000 ms. The ids from before and after the call are both passed so the
    // base class can match its elapsed-time base to the monitor.
    int id_call_init = getExpectedSampleId();
    int id_call_complete
        = _performance_monitor
            .resetCountersToStartIn( id_call_init, 
                                     new Duration( service.getTest().getStartTime()
                                                   - System.currentTimeMillis(),
                                                   Duration.Unit.MILLISECONDS
                                       )
                                   );
    // prevent mismatches between the callee's understanding of elapsed time and
    // that of the monitor.
    elapsedTimeBaseReset( id_call_init, id_call_complete );
  } // end resetElapsedTimeClockTo( LiveMetricService )

  protected void reloadDefinitions(LiveMetricService service)
  {
    // known set of counter descriptors used to create the definitions
    List<CounterDescriptor> descriptors = new ArrayList<CounterDescriptor>();
    
    // sample definition id reported by the monitor
    int id = -1;
    
    // ensure valid counter descriptors are gathered for this monitor
    if(this._performance_monitor != null)
    {
      // Fills descriptors with the active counters and returns the sample definition id they
      // belong to.
      id = _performance_monitor.loadActiveCounters( descriptors );
    } // end pull active counters from _monitor

    // create the metric definitions for the list for subsequent uses
    List<MetricDefinition> definitions = new ArrayList<MetricDefinition>(descriptors.size());
    // Definitions keep the order of the monitor's descriptors.
    for( CounterDescriptor cd : descriptors )
    {
      definitions.add(cd.getMetricDefinition());
    } // end for - each counter descriptor
    
    updateMetricDefinitions(service, definitions, id);
  } // end reloadDefinitions()
  
  @Override
  protected boolean receivedSample( ISample sample, int sample_definition_id )
  {
    boolean success;
    synchronized( getModelModificationLock() )
    {
      // Only a sample the base class accepts becomes the candidate for saveLastSample().
      success = super.receivedSample( sample, sample_definition_id );
      if( success )
      {
        // keep for a later saveLastSample()
        _last_sample = sample;
      } // endif - sample accepted
    } // end synchronization on data collection model
    return success;
  } // end receivedSample(sample, sample_definition_id)
  
  // private inner classes
  /**
   * receives monitor data collection events and passes the created samples
   * to the enclosing ServerSpmMonitor.
   */
  private class SampleReceiver implements DataCollectionListener
  {
    // constructors
    /**
     * construct new instance based on the current expected sample set id
     * maintained by this enclosing ServerSpmMonitor
     */
    SampleReceiver( )
    {
      // initialize the expected sample id
      _expected_sample_id = getExpectedSampleId();
    } // end constructor
    
    // listener override methods
    /**
     * creates a sample from the monitor's current state and hands it to the
     * enclosing monitor.
     */
    @Override
    public void performanceDataCollected( ISystemPerformanceMonitor monitor )
    {
      try
      {
        // The id is copied first so the sample is created and delivered under the same expected
        // id.
        int id = _expected_sample_id;
        
        // create the sample from the monitor's current state and send it along
        ISample sample = monitor.createSample( id );
        receivedSample( sample, id );
      } catch( SampleDefinitionChangedException changed )
      {
        // the monitor's sample definition differs from the expected one
        int monitor_expected = ServerSpmMonitor.this.getExpectedSampleId();
        
        // If this receiver still expects the monitor's current id, no reload has happened yet, so
        // this receiver must reload. Otherwise it only takes over the new id.
        if(_expected_sample_id == monitor_expected)
        {
          // first receiver to reach here must reload the actual configuration
          reloadDefinitions(_manager.getActiveService());
          // The id is read again because reloadDefinitions() changes the monitor's expected id.
          monitor_expected = ServerSpmMonitor.this.getExpectedSampleId();
        } // end ensure current definitions have reached this monitor
        
        // no matter whether we got to reload or not, our next expectation has
        // to come from the monitor or we don't snap to the current config state.
        _expected_sample_id = monitor_expected;
      } // end try/catch
    } // end performanceDataCollected()
    
    /**
     * records a failed data collection as the last error of the enclosing monitor.
     */
    @Override
    public void performanceDataCollectionFailed( ISystemPerformanceMonitor monitor,
                                                 PerformanceMonitorException reason )
    {
      // A failed collection is recorded as the last error only; the receiver stays registered.
      ServerSpmMonitor.this.setLastError( reason );
    } // performanceDataCollectionFailed(monitor, reason)
    
    /**
     * Set from the monitor when the receiver is built, and replaced only after a definition
     * change.
     */
    private int _expected_sample_id;
  } // end class SampleReceiver
  
  protected void saveLastSample( Long adjusted_elapsed_time )
  {
    ISample saveable;
    IMetricSet metrics;
    synchronized( getModelModificationLock() )
    {
      // Nothing to save if no sample was accepted, or the last one was already saved.
      if( _last_sample == null ) return;
      
      // clone for unaliased "save from here" reference
      saveable = _last_sample.shallowCopy();
      
      // the last sample is only saved once
      _last_sample = null;
      
      // overwrite the elapsed time metric when the definitions include it
      ServerMetricDefinition definitions = this.getCurrentDefinitions();
      
      // A negative index means the current definitions have no elapsed-time metric, so the copied
      // value is kept.
      int elapsed_time_index
          = definitions.findDefinitionIndex( 
                                    PredefinedMetricDefinition.ELAPSED_TIME
                                  );
      if( elapsed_time_index >= 0 )
      {
        saveable.setMetric( elapsed_time_index, adjusted_elapsed_time );
      } // endif -- elapsed time metric present
      
      // look up the metric set for the current definitions in the active test
      metrics = _manager
                  .getActiveService()
                    .getTest()
                      .getMetricSetMap()
                        .getSet(definitions.getSetId());
    } // end synchronization on data collection model
    
    // send the canned save off to the storage service
    MetricStorageService.schedule( 
        new SampleSaveEvent(
                SaveSchedulingPriority.DEEP_SAVE,
                saveable,
                metrics
              )
      );
  } // end saveLastSample()

  // private instance fields
  private ISample _last_sample = null;
  /**
   * Non-null only while sample collection is resumed.
   */
  private DataCollectionListener _listener = null;
} // end class ServerSpmMonitor
