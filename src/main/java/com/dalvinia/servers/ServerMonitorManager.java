package com.dalvinia.servers;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.http.HttpMonitor;
import com.dalvinia.monitoring.http.HttpMonitorPool;
import com.dalvinia.monitoring.windows.WindowsMonitor;
import com.dalvinia.monitoring.windows.WindowsMonitorPool;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A central aggregator of ServerMonitors and dispatcher of their configuration
 * settings from a ServerMonitorConfigurationManager.
 */
public final class ServerMonitorManager 
{
  // constructor and initializer methods
  // Construct new instances --------------------------------------------------
  /**
   * Instances are created by the owning ServerMonitorConfigurationManager.
   * @throws NullPointerException when configs is null
   */
  ServerMonitorManager(ServerMonitorConfigurationManager configs)
  {
    // Failing here keeps a null manager from surfacing later, when testCompleted() reports the
    // finished loadtest to it.
    if (configs == null) throw new NullPointerException();
    _config_manager = configs;
  } // end ctor
  
  // pre-test loadtest setup and lifecycle methods ----------------------------
  /**
   * performs the portions of the data collection startup that must occur in the
   * ordered sequence performed by the ServerTestManager itself.
   */
  ServerTestManager startPreparation(LoadtestController ltc)
  {
    // 1) construct temp test execution context record so that it can be
    //    passed around in place of a normal member field
    ServerTestManager testmanager = new ServerTestManager(ltc, this);
    
    // 2) mark this manager as in use (prevent multiple loadtest prep)
    if (!_test_manager.compareAndSet(null, testmanager)) 
    {
      // trap condition for conccurent prep invocations
      throw new IllegalStateException();
    } // endif - multiple loadtest prep
    
    // 3) ensure that we are using live LiveMetricService instance or we cannot save!
    try
    {
      setService(LiveMetricService.getActiveInstance());
    } catch (RuntimeException e)
    {
      // preparation failed, so this manager is no longer in use by this test
      _test_manager.compareAndSet(testmanager, null);
      throw e;
    } // end try/catch - service switch
    
    // The caller must hand this same object to testCompleted(), which compares it by identity, not
    // equals().
    return testmanager;
  } // end startPreparation()
  
  /**
   * starts the test on each active monitor and signs each one up for
   * sample collection.
   * @see #endLoadtestDataCollection
   */
  void startLoadtestDataCollection()
  {
    // ensure that pre-test configuration is committed as well as
    // signing up each monitor for instrumentation event dispatches
    synchronized(getModelModificationLock())
    {
      // Lock order used throughout this class: model modification lock first, then _monitors. Keep
      // the same nesting everywhere so the two locks cannot deadlock.
      synchronized(_monitors)
      {
        for ( ServerMonitor monitor : _monitors )
        {
          // startTest() comes before resumeSampleCollection(), so an SPM monitor has its
          // elapsed-time clock reset to the test start before any new sample can arrive.
          monitor.startTest();
          monitor.resumeSampleCollection();
        } // end for - each monitor
      } // end synchronization on monitor list
    } // end synchronization on data collection definition modifications
    
    // _debug_state is read once at class load; it can also be set directly because it is public
    // and not final.
    if (_debug_state)
    {
      Debug.log.out("ServerMonitorManager - loadtest data collection started");
    } // end logging conditional
  } // end startLoadtestDataCollection()
  
  /**
   * stops the test on each active monitor.
   */
  void endLoadtestDataCollection()
  {
    // all the loadtest activity shuts down inside a single data model lock
    synchronized(getModelModificationLock())
    {
      // Same lock order as startLoadtestDataCollection().
      synchronized(_monitors)
      {
        // have each ServerMonitor cease collection
        for ( ServerMonitor monitor : _monitors )
        {
          // Only stopTest() is called here; listeners registered at start stay in place until each
          // monitor is disabled.
          monitor.stopTest();
        } // end for - each monitor
      } // end synchronization of active monitors
    } // end synchronization on data collection model
  } // end endLoadtestDataCollection()
  
  /**
   * to complete the test, we switch the live service over to the configurable
   * live service and then order the ServerMonitorConfigurationManager to record
   * the completion of the loadtest data collection.
   */
  void testCompleted(ServerTestManager stm)
  {
    // no test instance now uses this monitor manager
    if (!_test_manager.compareAndSet(stm, null))
    {
      // trap condition for mismatched test manager
      throw new IllegalStateException();
    } // endif - test manager mismatch
    
    // after data collection has ceased, switch to the configurable live service
    setService(ConfigurableLiveService.activateInstance());
    
    // order configuration manager to commit the record for this loadtest.
    _config_manager.loadtestDataCollectionCompleted(stm._test_controller);
  } // end testCompleted()
  
  // management methods -------------------------------------------------------
  /**
   * returns a LinkedList of ServerMonitorConfiguration objects describing each
   * ServerMonitor that is not currently ready to start a test.  This list will
   * be empty (size() == 0) if all monitors are ready.
   */
  Queue<ServerMonitorConfiguration> getMonitorsNotCurrentlyReady()
  {
    // A fresh list built under the locks, so callers can drain it without holding either lock.
    LinkedList<ServerMonitorConfiguration> result
        = new LinkedList<ServerMonitorConfiguration>();
    // internal - iterate over _monitors
    synchronized(getModelModificationLock())
    {
      synchronized (_monitors)
      {
        // check each monitor to see which ones are not ready
        for( ServerMonitor monitor : _monitors )
        {
          if(!monitor.isReadyToStartTest())
          {
            // monitor is not yet ready for a loadtest, add it to the list
            result.add(monitor._configuration);
          } // endif
        } // end for - each monitor
      } // end synchronization on monitor set
    } // end synchronization on data collection model
    
    // return to caller
    return result;
  } // end getMonitorsNotCurrentlyReady()
  
  /**
   * shift to a new destination for the collected loadtest data (may be null to clear
   * the active set) and then order each managed ServerMonitor to initialize its
   * test collection against the new service.
   * 
   * @throws IllegalArgumentException when attempt is made to clear sampleset while active monitor(s) exist
   */
  private void setService(LiveMetricService service)
  {
    synchronized(getModelModificationLock())
    {
      
      // cheap exit of method when no work is required
      if(service == _metric_service) return;
      
      // debug logging
      if(_debug_state && _metric_service != null)
      {
        Debug.log.out("ServerMonitorManager - changing service from "
            + _metric_service.getClass().getSimpleName()
            + " to " + service.getClass().getSimpleName() );
      } // end debug logging conditional
      
      synchronized(_monitors)
      {
        // A null service is accepted only when the list is empty; the loop below then never runs,
        // so service is never dereferenced.
        if(service == null)
        {
          // the active set can only be cleared when no monitors are present
          if(!_monitors.isEmpty())
          {
            // Thrown before any state changes; _metric_service and the recycled ids are left as
            // they were.
            throw new IllegalArgumentException("Cannot clear live sample set with active monitors");
          } // end validate argument
        } // endif - validation of empty monitor state when clearing sampleset info
        
        // recycled ids belong to the previous service, so discard them
        _recycled_set_ids.clear();
        
        // give each monitor a new set id from the new service
        for( ServerMonitor monitor : _monitors )
        {
          // Each monitor gets a new set id from the new service, in list order. _test_manager is
          // set before this runs in startPreparation() and cleared before it in testCompleted().
          // Monitors therefore see the new test manager, or null once the test is done.
          monitor.initializeTestCollection(
              service.getTest().getDefinition().getNextSetID(),
              service,
              _test_manager.get()
            );
        } // end for - each monitor currently in service
      } // end synchronization on monitors
      
      // assign the member field
      _metric_service = service;
    } // end modification synchronization
    
    // fire the event so that dependents can gain the new information
    _event_listener.activeServiceChanged( this );
  } // end setService()
  
  /**
   * returns the active service, initializing it from the currently active
   * LiveMetricService instance when none has been set yet.
   */
  public LiveMetricService getActiveService()
  {
    // The lazy initialization runs at most once per null state because it happens under the model
    // lock. On this path activeServiceChanged fires while the caller still holds that lock.
    synchronized(getModelModificationLock())
    {
      // lazy initialization of the service
      if(_metric_service == null)
      {
        setService(LiveMetricService.getActiveInstance());
      } // end ensure service initialization
      
      return _metric_service;
    } // end synchronization on model data
  }
  
  // initializers and callbacks from ServerMonitor class ----------------------
  /**
   * adds the monitor to the active list and initializes its test collection;
   * the monitor is disabled when it could not be added.
   */
  boolean enable(ServerMonitor monitor) throws Exception
  {
    // Lock order here: _seal_locks, then the model lock, then the _monitors lock that the add call
    // takes.
    boolean success;
    Exception ex = null;
    try
    {
      // A synchronized list uses itself as its lock, so requestSeal()'s add waits on this block.
      // No seal can slip in between verifyUnsealed() and the add below.
      synchronized (_seal_locks)
      {
        verifyUnsealed();
        synchronized(getModelModificationLock())
        {
          // Fetched before the add, so a lazy setService() initializes only the monitors already
          // listed and does not give the new one a second set id.
          LiveMetricService service = getActiveService();
          // add on this list always returns true; success becomes false only through an exception.
          success = _monitors.add( monitor );
          if ( success )
          {
            // reuse a recycled id or grab a new one from the set
            Integer reusable_id = _recycled_set_ids.poll();
            try
            {
              int id;
              if(reusable_id != null)
              {
                id = reusable_id;
              } else
              {
                id = service.getTest().getDefinition().getNextSetID();
              } // end determine id to use for next sampleset
              
              // setup the new monitor for current active test state
              monitor.initializeTestCollection(id, service, _test_manager.get());
            } catch (Exception e)
            {
              // take the monitor back out of the active list and keep the id for reuse
              _monitors.remove( monitor );
              if(reusable_id != null) _recycled_set_ids.offer( reusable_id );
              throw e;
            } // end try/catch - monitor setup
          } // end add monitor to config manager's monitor list
        } // end data model synchronization
      } // end synchronization of seal locks
    } catch (Exception e)
    {
      // Any exception, including the IllegalStateException from a sealed manager, marks the enable
      // as failed and is rethrown after cleanup.
      success = false;
      ex = e;
    } // end try/catch block
    
    // clean up monitor if necessary
    if(!success)
    {
      // This is the monitor's own disable(), not this manager's; the list and the recycled ids are
      // left as they are.
      monitor.disable();
    } // endif - monitor could not be added to manager's active list
    
    // re-throw any exception caught (above)
    if(ex != null) throw ex;
    
    // return from this method on successful monitor enable
    return success;
  } // end enable()
  
  /**
   * Each monitor saves its last accepted sample at most once, with the elapsed-time metric
   * replaced by adjusted_elapsed_time.
   */
  void saveLastSamples(Long adjusted_elapsed_time)
  {
    synchronized(getModelModificationLock())
    {
      synchronized(_monitors)
      {
        for ( ServerMonitor monitor : _monitors )
        {
          monitor.saveLastSample(adjusted_elapsed_time);
        } // end for - each monitor
      } // end synchronization on monitors
    } // end synchronization on data collection model
  } // end saveLastSamples(most_recent_time)
  
  /**
   * removes the monitor from the active list, disables it and recycles its set id.
   */
  boolean disable(ServerMonitor monitor)
  {
    boolean success;
    synchronized (_seal_locks)
    {
      // The seal check and the removal share the _seal_locks lock, matching enable().
      verifyUnsealed();
      // remove() uses equals() and drops only the first matching entry.
      success = _monitors.remove( monitor );
    } // end synchronization of seal locks
    // The monitor's own cleanup runs outside the seal lock.
    if( success )
    {
      // allow monitor to clean itself up
      int id = monitor.disable();
      
      // if found, recycle the id for later reuse by later monitors
      if( id != -1 )
      {
        // -1 means the monitor returned no set id. A recycled id is reused by the next enable()
        // under the same service, and setService() discards the queue.
        _recycled_set_ids.offer( id );
      } // endif
    } // endif - monitor removed
    
    return success;
  } // end disable(monitor)
  
  // property methods and getters ---------------------------------------------
  /**
   * the thread group supplied by the configuration manager.
   */
  ThreadGroup getThreadGroup() { return _config_manager.getThreadGroup(); }
  
  /**
   * provides an explainable accessor for the data model modifications lock
   * simply bounces to the metricstorage service property
   */
  public Object getModelModificationLock()
  {
    // ServerSpmMonitor locks on the same object, so monitor-side and manager-side model changes
    // are serialized together.
    return MetricStorageService.getModificationLock();
  } // end getModelModificationLock()
  
  /**
   * Pool of performance monitor instances; creates monitors on demand.
   */
  MonitorPool getMonitorPool() { return _monitor_pool; }
  
  /**
   * creates a new list and fills it from a threadsafe copy of the
   * configuration objects associated with all active servers
   */
  public Collection<ServerMonitorConfiguration> getActiveConfigurations()
  {
    Collection<ServerMonitorConfiguration> configs;
    // Iterating a synchronized list needs the explicit lock; its own lock covers only single
    // calls.
    synchronized(_monitors)
    {
      configs = new ArrayList<ServerMonitorConfiguration>(_monitors.size());
      for(ServerMonitor monitor : _monitors)
      {
        ServerMonitorConfiguration config = monitor._configuration;
        configs.add(config);
      } // end for - each monitor
    } // end synchronization
    return configs;
  } // end getActiveConfigurations()

  /**
   * returns the index of the active monitor with the given configuration, or -1.
   */
  public int lookupActiveHostIndexFor(ServerMonitorConfiguration config)
  {
    // The index is the position in _monitors at the time of the call. It shifts when an earlier
    // monitor is disabled.
    synchronized(_monitors)
    {
      for(ListIterator<ServerMonitor> it = _monitors.listIterator(); it.hasNext(); )
      {
        // The first monitor whose configuration is equal wins.
        if(it.next()._configuration.equals(config))
        {
          // After next(), previousIndex() is the index of the element just returned; for example,
          // a match on the first element gives 0.
          return it.previousIndex();
        } // end match test
      } // end for - each monitor
    } // end synchronization on monitor list
    
    // no host found, so ...
    return -1;
  } // end lookupActiveHostIndexFor(config)

  // seal methods used to lock down the monitors temporarily ----
  /**
   * return whether this manager has an active seal in place.
   * @see #requestSeal(java.lang.Object) 
   */
  public boolean isSealed() { return !_seal_locks.isEmpty(); }
  
  /**
   * verify that this manager does not have any active seals in place. 
   * @throws IllegalStateException when there is an active seal in place.
   * @see #requestSeal(java.lang.Object) 
   */
  void verifyUnsealed() 
  { 
    // enable() and disable() call this while holding _seal_locks. Elsewhere the answer can change
    // right after it is read.
    if( isSealed() )
    {
      throw new IllegalStateException("Server list is sealed");
    } // end ifSealed throw exception to break caller's flow
  } // end verification method
  
  /**
   * Return a count of the actively monitored machines that need licenses.
   */
  public int serversRequiringLicense()
  {
    int i = 0;
    synchronized(_monitors)
    {
      for( ServerMonitor monitor : _monitors )
      {
        // Only types for which requiresLicense() is true are counted; see ServerMonitorType.
        if(monitor.getServerMonitorType().requiresLicense())
        {
          i++;
        } // endif - the monitor's type requires a license to support
      } // end for - each monitor
    } // end synchronization on monitor set
    return i;
  } // end serversRequiringLicense()
  
  /**
   * A seal prevents monitors from being enabled or disabled while it is in place.
   * Many seals can be in place at once; any one of them blocks modifications.
   * 
   * @throws NullPointerException when requester is null
   * @return true on success
   */
  public boolean requestSeal(Object requester)
  {
    // verify for developers
    if(requester == null) throw new NullPointerException();
    
    // attempt add and report results
    boolean result = _seal_locks.add(requester);
    
    // debug state management
    if(result && _debug_state)
    {
      // _seal_locks is a list, so add always succeeds and one requester may hold several seals.
      // Each one needs its own releaseSeal().
      Debug.log.out("ServerMonitorManager - sealed by "
          + requester
          + " (" + _seal_locks.size() + " seals in place)");
    } // end debug logging conditional
    
    // pass back to caller
    return result;
  } // end requestSeal(requester)
  
  /**
   * failure to use matching object with this method will prevent the seal from
   * being removed.  This can have fatal results for later calls to enable() and
   * disable() -- use with caution please.
   * 
   * @return true when seal was removed
   */
  public boolean releaseSeal(Object requester)
  {
    // attempt to remove the specific object and report results
    boolean released = _seal_locks.remove(requester);
    
    // debug logging conditional
    if(released && _debug_state)
    {
      // remove() matches by equals() and releases one seal per call.
      Debug.log.out("ServerMonitorManager - released seal "
          + requester
          + " (" + _seal_locks.size() + " seals remaining)");
    } // end debug state logging conditional
    
    // pass result to caller
    return released;
  } // end releaseSeal(requester)
  
  public void addListener(ServerMonitorListener listener)
  {
    // Registered listeners receive the calls made on _event_listener, such as
    // activeServiceChanged.
    _definition_changed_target.addTarget(listener);
  } // end addListener(listener)
  
  public void removeListener(ServerMonitorListener listener)
  {
    _definition_changed_target.removeTarget(listener);
  } // end removeListener(listener)
  
  /**
   * @throws IllegalStateException when stm is not the current test manager
   */
  void validateTestManager(ServerTestManager stm)
  {
    // Identity comparison; this also throws when stm is null while a test is active, or non-null
    // while none is.
    if(_test_manager.get() != stm)
    {
      throw new IllegalStateException();
    } // endif - test manager mismatch
  } // end validateTestManager(stm)
  
  ServerTestManager getTestManager()
  {
    return _test_manager.get();
  } // end getTestManager()
  
  // inner classes
  public class MonitorPool
  {
    MonitorPool()
    {
    } // end constructor
    
    // lazily created pool shared by all Windows monitors
    public synchronized WindowsMonitor getWindowsMonitor( InetAddress host )
        throws PerformanceMonitorException
    {
      // The pool is created on first use and closed when its last monitor is removed, so a later
      // request rebuilds it with the current sample period.
      if(  _win_pool == null )
      {
        _win_pool = new WindowsMonitorPool( getThreadGroup() );
        // The sample period is read only when the pool is created.
        _win_pool.setSampleInterval( SystemProperties.getInstance().getTestStatsSamplePeriod() );
      } // endif -- lazy initialization connection pool
      WindowsMonitor monitor = null;
      try
      {
        // fetch a monitor for the host being analyzed for server monitoring
        monitor = _win_pool.getRemoteMonitor( host );
        // Only license-independent counters are activated on a newly fetched monitor.
        monitor.setActiveCounters(PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS, false);
        return monitor;
      } catch( PerformanceMonitorException pme )
      {
        // clean up monitor first to allow pool check below to detect empty state
        if(monitor != null)
        {
          // closeMonitor() also closes the pool if this monitor was its last one. When no monitor
          // was obtained, the else branch closes a pool that holds none.
          this.closeMonitor(monitor);
        } else if( _win_pool != null && !_win_pool.hasMonitors())
        {
          // forcefully close offline pool with no monitors currently added
          closeWindowsMonitorPool();
        } // end ensure closed monitor pool when it promises to be unnecessary!
        
        // let caller get this nasty news too
        throw pme;
      } // end try/catch
    } // end getWindowsMonitor( InetAddress )
    
    /**
     * The field is always cleared, even when close() fails, so the next request builds a new pool.
     */
    private synchronized void closeWindowsMonitorPool()
    {
      try
      {
        _win_pool.close();
      } catch( PerformanceMonitorException uncloseable )
      {
        Debug.log.out(
            "ServerMonitorManager$MonitorPool.closeWindowsMonitorPool - unable to close query",
            uncloseable
          );
      } finally
      {
        _win_pool = null;
      } // end ensure monitor pool instance variable is cleared
    } // end closeWindowsMonitorPool()
    
    public synchronized void closeMonitor( WindowsMonitor monitor )
    {
      try
      {
        // A failed removal is only logged; the empty-pool check below still runs.
        _win_pool.removeMonitor( monitor );
      } catch( PerformanceMonitorException pme )
      {
        Debug.log.out(
            "ServerMonitorManager$MonitorPool.closeMonitor(WM): unable to close monitor",
            pme
          );
      } // end ensure monitor removed
      
      // close the pool once it is empty
      if(!_win_pool.hasMonitors()) closeWindowsMonitorPool();
    } // end close( WindowsMonitor )

    /**
     * Same lifecycle as getWindowsMonitor(): created lazily, closed when emptied.
     */
    public synchronized HttpMonitor getHttpMonitor( HttpUrl url )
        throws PerformanceMonitorException
    {
      if( _http_pool == null )
      {
        _http_pool = new HttpMonitorPool( getThreadGroup() );
        _http_pool.setSampleInterval( SystemProperties.getInstance().getTestStatsSamplePeriod() );
      } // endif -- lazy initialization connection pool
      HttpMonitor monitor = null;
      try
      {
        // fetch a monitor for the host being analyzed for server monitoring
        monitor = _http_pool.getRemoteMonitor( url );
        monitor.setActiveCounters(PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS, false);
        return monitor;
      } catch( PerformanceMonitorException pme )
      {
        // clean up monitor first to allow pool check below to detect empty state
        if(monitor != null)
        {
          // Closes the pool as well if this was its last monitor.
          this.closeMonitor(monitor);
        } else if( _http_pool != null && !_http_pool.hasMonitors())
        {
          // forcefully close offline pool with no monitors currently added
          closeHttpMonitorPool();
        } // end ensure closed monitor pool when it promises to be unnecessary!
        
        // let caller get this nasty news too
        throw pme;
      } // end try/catch
    } // end getHttpMonitor( HttpUrl )


    /**
     * Always clears the field, even when close() fails.
     */
    private synchronized void closeHttpMonitorPool()
    {
      try
      {
        _http_pool.close();
      } catch( PerformanceMonitorException uncloseable )
      {
        Debug.log.out(
            "ServerMonitorManager$MonitorPool.closeHttpMonitorPool - unable to close query",
            uncloseable
          );
      } finally
      {
        _http_pool = null;
      } // end ensure monitor pool instance variable is cleared
    } // end closeHttpMonitorPool()

    
    /**
     * Callers pass only monitors fetched from this pool while it is open; _http_pool is not
     * checked for null.
     */
    public synchronized void closeMonitor( HttpMonitor monitor )
    {
      try
      {
        _http_pool.removeMonitor( monitor );
      } catch( PerformanceMonitorException pme )
      {
        Debug.log.out(
            "ServerMonitorManager$MonitorPool.closeMonitor(HM): unable to close monitor",
            pme
          );
      } // end ensure monitor removed
      
      // close the pool once it is empty
      if(!_http_pool.hasMonitors()) closeHttpMonitorPool();
    } // end closeMonitor( HttpMonitor )
    
    /**
     * Null while no Windows monitor is open; the methods of this class are synchronized on this
     * instance.
     */
    private WindowsMonitorPool _win_pool = null;
    /**
     * Null while no HTTP monitor is open.
     */
    private HttpMonitorPool _http_pool = null;
  } // end class MonitorPool
  
  // private fields
  /*
   * set ids returned by disabled monitors, reused by monitors enabled later;
   * cleared whenever the active service changes.
   */
  private final Queue<Integer> _recycled_set_ids 
                = new ConcurrentLinkedQueue<Integer>();
  
  /**
   * Kept in enable order; lookupActiveHostIndexFor() returns positions in this list. Any iteration
   * must hold this list's own lock.
   */
  private final List<ServerMonitor> _monitors
                = Collections.synchronizedList( new ArrayList<ServerMonitor>() );
  
  /*
   * objects currently holding a seal on the monitor list
   */
  private final Collection<Object> _seal_locks 
                = Collections.synchronizedList( new LinkedList<Object>() );
  
  /**
   * the service that receives collected data; lazily set by getActiveService()
   */
  private LiveMetricService _metric_service = null;
  
  final ServerMonitorConfigurationManager _config_manager;
  
  /**
   * One pool holder per manager; both pool types are built on the configuration manager's thread
   * group.
   */
  private final MonitorPool _monitor_pool = new MonitorPool();
  
  /**
   * Must be declared before _event_listener, whose initializer reads it; field initializers run in
   * textual order.
   */
  private final MethodDispatcher _definition_changed_target 
    = new ConcurrentMethodDispatcher( ServerMonitorListener.class );

  /**
   * Calls on this object are forwarded to every listener added through addListener().
   */
  final ServerMonitorListener _event_listener
      = (ServerMonitorListener) MethodDispatcher.getImplementation(
              _definition_changed_target
            );
  
  /**
   * this field is non-null from startPreparation() until testCompleted().
   */
  private final AtomicReference<ServerTestManager> _test_manager
      = new AtomicReference<ServerTestManager>(null);
  
  /**
   * Read once when the class is loaded.
   */
  public static boolean _debug_state = 
      DebugProperties.getDebugState("ServerMonitorManager.state");
} // end class ServerMonitorManager
