/*
 * Keeps the list of active server monitors and binds each one to the current live metric service.
 * Each monitor gets a set ID, taken from a queue of IDs freed by disabled monitors or else drawn
 * from the service's test definition. A test run is driven by a ServerTestManager:
 * startPreparation claims the single test slot and switches to the active live service, the start
 * and end collection calls reach every monitor, and testCompleted frees the slot and switches to
 * the configurable live service. While any requester holds a seal, enable and disable throw. Locks
 * are taken in this order: seal list, model modification lock, monitor list. The inner MonitorPool
 * creates shared Windows and HTTP monitor pools on demand and closes each one when its last
 * monitor is removed.
 */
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

public final class ServerMonitorManager {
    
    /**
     * Constructor with a {@code ServerMonitorConfigurationManager} instance
     * to house the actual configurations of the servers being monitored.
     * 
     * @param manager 
     * @throws NullPointerException if {@code manager} is {@code null}.
     */
    ServerMonitorManager(ServerMonitorConfigurationManager manager) {
        if ( manager == null ) throw new NullPointerException();
        _config_manager = manager;
    }
    
    //////
    //// TEST STATUS
    ///
    
    ServerTestManager startPreparation(LoadtestController ltc) {
        
        // create the new manager
        ServerTestManager testmanager = new ServerTestManager(ltc, this);
        
        // ensure there isn't already a test active
        if ( ! _test_manager.compareAndSet(null, testmanager) ) {
            // something possessed the test manager statement
            throw new IllegalStateException();
        }
        
        // get / construct the simulation-dependent service and inject configurations
        try {
            setService(LiveMetricService.getActiveInstance());
        } catch (RuntimeException e) {
            // If switching services fails, the slot is handed back so a later startPreparation can
            // succeed. compareAndSet clears it only while it still holds this manager.
            _test_manager.compareAndSet(testmanager, null);
            throw e;
        }
        
        return testmanager;
    }
    
    /**
     * Called when the test starts. Each monitor is put into test mode first and then has sampling
     * resumed. Holding the model lock blocks enable, and holding the list lock blocks the remove
     * in disable, because the synchronized list locks on itself.
     */
    void startLoadtestDataCollection() {
        
        // lock initialization
        synchronized ( getModelModificationLock() ) {
            
            synchronized (_monitors) {
                
                for (ServerMonitor monitor: _monitors) {
                    monitor.startTest();
                    monitor.resumeSampleCollection();
                }
            }
        }
        
        if ( _debug_state ) Debug.log.out("ServerMonitorManager - loadtest data collection started");
    }
    
    /**
     * Only takes each monitor out of test mode. Unlike the start path, it does not touch sample
     * collection.
     */
    void endLoadtestDataCollection() {
        
        // lock teardown
        synchronized ( getModelModificationLock() ) {
            
            synchronized (_monitors) {
                
                for (ServerMonitor monitor: _monitors) {
                    monitor.stopTest();
                }
            }
        }
    }
    
    void testCompleted(ServerTestManager stm) {
        
        // A manager other than the active one is rejected before any service change, so a stale
        // manager cannot end someone else's run.
        if ( !_test_manager.compareAndSet(stm, null) ) {
            throw new IllegalStateException();
        }
        
        // load in the default data service
        setService(ConfigurableLiveService.activateInstance());
        
        // The configuration manager is notified only after the default service is in place.
        _config_manager.loadtestDataCollectionCompleted(stm._test_controller);
    }
    
    Queue<ServerMonitorConfiguration> getMonitorsNotCurrentlyReady() {

        final LinkedList<ServerMonitorConfiguration> result = new LinkedList<ServerMonitorConfiguration>();

        // Returns the configurations of monitors that are not ready, in list order. An empty queue
        // means every monitor reports ready.
        synchronized ( getModelModificationLock() ) {
            
            synchronized (_monitors) {
                
                for (ServerMonitor monitor: _monitors) {

                    if ( ! monitor.isReadyToStartTest() )
                        result.add(monitor._configuration);
                }
            }
        }
        
        return result;
    }
    
    
    //////////
    //////// SERVICE ACCESSORS
    /////

    private void setService(LiveMetricService service) {

        // Does nothing, and fires no event, when the service is already current. Otherwise every
        // monitor is rebound to the new service with a fresh set ID, the service is stored, and
        // listeners are told after the model lock is released.
        synchronized ( getModelModificationLock() ) {
            
            if ( service == _metric_service ) return;

            if ( _debug_state && _metric_service != null) {
                Debug.log.out("ServerMonitorManager - changing service from " + _metric_service.getClass().getSimpleName() + " to " + service.getClass().getSimpleName());
            }

            synchronized (_monitors) {
                
                // Null is accepted only while the monitor list is empty.
                if ( service == null && ! _monitors.isEmpty() ) {
                    throw new IllegalArgumentException("Cannot clear live sample set with " + "active monitors");
                }
                
                // Queued IDs came from the old service's ID sequence, so they are dropped; each
                // monitor draws a new ID in the loop below.
                _recycled_set_ids.clear();
                
                // reinitialize each monitor's collection against the new service
                for (ServerMonitor monitor: _monitors) {
                    // Outside a test run the test manager passed here is null.
                    monitor.initializeTestCollection(
                        service.getTest().getDefinition().getNextSetID(),
                        service,
                        _test_manager.get()
                    );
                }
            }

            _metric_service = service;
        }
            
        _event_listener.activeServiceChanged(this);
    }

    public LiveMetricService getActiveService() {
        
        synchronized ( getModelModificationLock() ) {
            
            // The service is bound lazily on first use. setService takes the same model lock
            // again, which works because Java monitors are reentrant.
            if ( _metric_service == null ) {
                
                setService(LiveMetricService.getActiveInstance());
            }
            
            return _metric_service;
        }
    }
    
    
    ///////////
    ////////// INTERNAL
    /////////
    
    // monitor lifecycle
    boolean enable(ServerMonitor monitor) throws Exception {
     
        boolean success;
        Exception ex = null;
        
        try {
            
            // The seal list stays locked across the check and the add. requestSeal adds through
            // the same synchronized list, so no seal can be granted between them.
            synchronized (_seal_locks) {
                
                verifyUnsealed();

                synchronized ( getModelModificationLock() ) {
                    
                    final LiveMetricService service = getActiveService();
                    success = _monitors.add(monitor);

                    if ( success ) {
                        
                        // A recycled ID is preferred. For example, if disable freed ID 3, the next
                        // enabled monitor is given 3 instead of a new ID.
                        Integer reusable_id = _recycled_set_ids.poll();
                        int id;
                        
                        try {
                        if ( reusable_id == null ) {
                            
                            id = service.getTest().getDefinition().getNextSetID();
                        }
                        else {
                            
                            id = reusable_id;
                        }
                        
                        monitor.initializeTestCollection(
                            id,
                            service,
                            _test_manager.get()
                        );
                        } catch (Exception e) {
                            // Rollback: the monitor leaves the list and a borrowed ID goes back to
                            // the queue so it is not lost.
                            _monitors.remove(monitor);
                            if ( reusable_id != null ) {
                                _recycled_set_ids.offer(reusable_id);
                            }
                            throw e;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a sealed list, ends with the monitor disabled and the
            // exception rethrown to the caller.
            success = false;
            ex = e;
        }
        
        // disable only once the locks above have been released
        if ( ! success ) {
            monitor.disable();
        }
        if ( ex != null ) {
            throw ex;
        }
        
        return success;
    }
    
    /**
     * Called on each tick of the ServerTestManager sampler, with the elapsed milliseconds since
     * its first scheduled tick. Each monitor stores its latest sample against that time.
     */
    void saveLastSamples(Long adjusted_elapsed_time) {
        
        synchronized ( getModelModificationLock() ) {

            synchronized (_monitors) {

                for (ServerMonitor monitor: _monitors) {
                    monitor.saveLastSample(adjusted_elapsed_time);
                }
            }
        }
    }

    boolean disable(ServerMonitor monitor) {
        
        // Only the removal is done under the seal lock. A monitor that was not in the list is not
        // disabled, and false is returned.
        boolean success;
        
        synchronized (_seal_locks) {
            
            verifyUnsealed();

            success = _monitors.remove(monitor);
        }
        
        if ( success ) {
            
            // true up the service
            int id = monitor.disable();
            // The set ID returned by disable is queued for the next enable, unless it is -1.
            if ( id != -1 ) {
                _recycled_set_ids.offer(id);
            }
        }
        
        return success;
    }

    ThreadGroup getThreadGroup() {

        return _config_manager.getThreadGroup();
    }
    
    /**
     * Public so other code can hold the same lock that guards the stored service and monitor setup
     * here.
     */
    public Object getModelModificationLock() {

        return MetricStorageService.getModificationLock();
    }
    
    MonitorPool getMonitorPool() {
        return _monitor_pool;
    }
    
    
    ///////////
    ////////// MONITORS / CONFIGURATION
    /////////
        
    public Collection<ServerMonitorConfiguration> getActiveConfigurations() {

        // Returns a copy; later changes to the monitor list do not show in it.
        synchronized (_monitors) {

            Collection<ServerMonitorConfiguration>
                    configs = new ArrayList<ServerMonitorConfiguration>(_monitors.size());

            for (ServerMonitor monitor: _monitors) {
                configs.add(monitor._configuration);
            }

            return configs;
        }
    }
    
    /**
     * Scans the list for the monitor matching the
     * provided {@code ServerMonitorConfiguration} and returns the index.
     * @param config
     * @return the index, or -1 if no active monitor matches
     */
    public int lookupActiveHostIndexFor(ServerMonitorConfiguration config) {

        synchronized (_monitors) {

            final ListIterator<ServerMonitor> i = _monitors.listIterator();

            while (i.hasNext()) {

                if ( i.next()._configuration.equals(config)) {

                    // After next(), previousIndex is the index of the element just returned; for
                    // example, 0 when the first monitor matches.
                    return i.previousIndex();
                }
            }
        }

        return -1;
    }
    
    
    ///////////
    ////////// VALIDATION
    ////////
    
    public boolean isSealed() {
        // Sealed while at least one seal entry remains.
        return ! _seal_locks.isEmpty();
    }
    
    void verifyUnsealed() {

        if ( isSealed() ) {

            throw new IllegalStateException("Server list is sealed");
        }
    }
    
    /**
     * Counts the monitors whose type requires a license. With the current enum, only WP_ADVANCED
     * counts.
     */
    public int serversRequiringLicense() {

        int i = 0;

        synchronized (_monitors) {
            for (ServerMonitor monitor: _monitors) {
                if ( monitor.getServerMonitorType().requiresLicense() ) {
                    ++i;
                }
            }
        }

        return i;
    }
    
    /**
     * Adds a lock that blocks changes to the server list. While any locks
     * exist, changes to the monitored servers are disallowed.
     * 
     * <p> This is useful in situations where changes to the monitored servers
     * would result in roll-up data mismatches. It is only explicitly required
     * when querying libraries that need access to multiple blocks of data from
     * various servers and need to ensure that the returned data is all from the
     * same universe.
     * 
     * @param requester the object responsible for this lock. It must
     * be the same object passed to {@code releaseSeal()} to release it.
     * @return {@code true} if the lock was obtained successfully.
     */
    public boolean requestSeal(Object requester) {

        if ( requester == null ) throw new NullPointerException();

        // The backing list accepts duplicates, so a non-null requester is always added. A
        // requester that seals twice must release twice.
        final boolean result = _seal_locks.add(requester);

        if ( result && _debug_state ) {
            Debug.log.out("ServerMonitorManager - sealed by " + requester + " (" + _seal_locks.size() + " seals in place)");
        }

        return result;
    }

    /**
     * Removes the lock from the list.
     * @param requester
     * @return 
     */
    public boolean releaseSeal(Object requester) {

        // Removes one matching entry, compared with equals. Returns false when the requester holds
        // no seal.
        final boolean result = _seal_locks.remove(requester);

        if ( result && _debug_state ) {
            Debug.log.out("ServerMonitorManager - released seal " + requester + " (" + _seal_locks.size() + " seals remaining)");
        }

        return result;
    }
    
    
    //////////
    ///////// EVENTS
    /////////
    
    /**
     * Registers the specified listener instance to
     * respond to events.
     * @param listener 
     */
    public void addListener(ServerMonitorListener listener) {
        // Events reach registered listeners through _event_listener, which is built from this
        // dispatcher. setService sends activeServiceChanged on each service switch.
        _definition_changed_target.addTarget(listener);
    }
    
    /**
     * Removes the specified instance from the list of event listeners.
     * @param listener 
     */
    public void removeListener(ServerMonitorListener listener) {
        _definition_changed_target.removeTarget(listener);
    }
    
    
    /////////
    //////// TEST PREPARATION
    ///////
    
    void validateTestManager(ServerTestManager stm) {
        
        // Identity check that ServerTestManager runs before each phase, so only the manager
        // holding the slot can drive the test.
        if ( _test_manager.get() != stm ) {
            // something else possessed the statement
            throw new IllegalStateException();
        }
    }
    
    ServerTestManager getTestManager() {
        return _test_manager.get();
    }
    
    
    /////////
    ////////
    /////////// UNDERLYING MEMBERS
    ////////
    //////
    
    // recycle-bin for playback query IDs for use in service samples
    private final Queue<Integer>
        _recycled_set_ids = new ConcurrentLinkedQueue<Integer>();
    
    // the list of current playback monitors
    private final List<ServerMonitor>
        _monitors = Collections.synchronizedList(new ArrayList<ServerMonitor>());
    
    // locks that block further changes to the _monitors list
    private final Collection<Object>
        _seal_locks = Collections.synchronizedList(new LinkedList<Object>());

    // guarded by the model modification lock
    private LiveMetricService _metric_service = null;
    
    // owner of the configurations
    final ServerMonitorConfigurationManager _config_manager;
    
    // abstraction to handle caching of the Performance Monitors
    // being utilized by the configurations
    private final MonitorPool _monitor_pool = new MonitorPool();
    
    
    // events
    private final MethodDispatcher
        _definition_changed_target = new ConcurrentMethodDispatcher(ServerMonitorListener.class);
    /**
     * Built from the dispatcher above; this is the object on which setService calls
     * activeServiceChanged.
     */
    final ServerMonitorListener _event_listener =
        (ServerMonitorListener) MethodDispatcher.getImplementation(_definition_changed_target);
    
    // the active test manager, set from startPreparation() until testCompleted()
    private final AtomicReference<ServerTestManager> _test_manager = new AtomicReference<ServerTestManager>(null);
    
    
    // debugging
    public static boolean _debug_state = DebugProperties.getDebugState("ServerMonitorManager.state");
    
    
    /////////////////////////
    ///////////////////////// MONITOR CONSTRUCTION / POOLING
    ////////////////////////
    
    public class MonitorPool {
        
        MonitorPool() {
            // empty
        }
        

        //////////
        ///////// WINDOWS MONITORS
        /////////
        
        public synchronized WindowsMonitor
        getWindowsMonitor(InetAddress host) throws PerformanceMonitorException {
            
            WindowsMonitor monitor = null;
            
            // The pool is created on first request, with the manager's thread group and the system
            // sample period. It is closed when its last monitor goes, so a later request builds a
            // new one.
            if ( _win_pool == null ) {
                
                _win_pool = new WindowsMonitorPool(ServerMonitorManager.this.getThreadGroup());
                _win_pool.setSampleInterval(SystemProperties.getInstance().getTestStatsSamplePeriod());
            }
            
            try {
                
                monitor = _win_pool.getRemoteMonitor(host);
                // New monitors start with only the license-independent counters active.
                monitor.setActiveCounters(PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS, false);
                
                return monitor;
            } catch ( PerformanceMonitorException pme ) {
                
                // On failure, an obtained monitor is closed through closeMonitor, which also
                // closes the pool if it is left empty. If none was obtained, an empty pool is
                // closed here.
                if ( monitor != null ) {
                    closeMonitor(monitor);
                }
                else if ( _win_pool != null && ! _win_pool.hasMonitors() ) {
                    closeWindowsMonitorPool();
                }
                
                throw pme;
            }
        }
       
        
        private synchronized void closeWindowsMonitorPool() {
            
            // Close errors are only logged. The field is cleared in every case, so the next
            // getWindowsMonitor starts fresh.
            try {
                _win_pool.close();
            } catch (PerformanceMonitorException uncloseable) {
                Debug.log.out("ServerMonitorManager$MonitorPool" + ".closeWindowsMonitorPool - unable to close query", uncloseable);
            } finally {
                _win_pool = null;
            }
        }
        
        
        public synchronized void closeMonitor(WindowsMonitor monitor) {
            
            try {
                // Expects the pool to exist, as it does for any monitor handed out by
                // getWindowsMonitor. A removal error is logged, and the empty-pool check still
                // runs.
                _win_pool.removeMonitor(monitor);
            } catch (PerformanceMonitorException pme) {
                Debug.log.out("ServerMonitorManager$MonitorPool" + ".closeMonitor(WM): unable to close monitor", pme);
            }
            
            if ( ! _win_pool.hasMonitors() ) {
                closeWindowsMonitorPool();
            }
        }


        //////////
        ///////// HTTP MONITORS
        /////////
        
        public synchronized HttpMonitor
        getHttpMonitor(HttpUrl url) throws PerformanceMonitorException {
            
            HttpMonitor monitor = null;
            
            // Same lifecycle as the Windows pool, keyed by URL instead of host.
            if ( _http_pool == null ) {
                
                _http_pool = new HttpMonitorPool(ServerMonitorManager.this.getThreadGroup());
                _http_pool.setSampleInterval(SystemProperties.getInstance().getTestStatsSamplePeriod());
            }
            
            try {
                
                monitor = _http_pool.getRemoteMonitor(url);
                monitor.setActiveCounters(PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS, false);
                
                return monitor;
            } catch ( PerformanceMonitorException pme ) {
                
                // A partly set-up monitor is closed, or an empty pool is closed, before the
                // exception propagates.
                if ( monitor != null ) {
                    closeMonitor(monitor);
                }
                else if ( _http_pool != null && ! _http_pool.hasMonitors() ) {
                    closeHttpMonitorPool();
                }
                
                throw pme;
            }
        }
       
        
        private synchronized void closeHttpMonitorPool() {
            
            try {
                _http_pool.close();
            } catch (PerformanceMonitorException uncloseable) {
                Debug.log.out("ServerMonitorManager$MonitorPool" + ".closeHttpMonitorPool - unable to close query", uncloseable);
            } finally {
                // Cleared even when close fails, so a later request rebuilds the pool.
                _http_pool = null;
            }
        }
        
        
        public synchronized void closeMonitor(HttpMonitor monitor) {
            
            try {
                // A removal error is logged, and the pool is still closed if this was its last
                // monitor.
                _http_pool.removeMonitor(monitor);
            } catch (PerformanceMonitorException pme) {
                Debug.log.out("ServerMonitorManager$MonitorPool" + ".closeMonitor(HM): unable to close monitor", pme);
            }
            
            if ( ! _http_pool.hasMonitors() ) {
                closeHttpMonitorPool();
            }
        }
        
        
        // windows
        private WindowsMonitorPool _win_pool = null;
        
        // http
        private HttpMonitorPool _http_pool = null;
        
    }
    
}
