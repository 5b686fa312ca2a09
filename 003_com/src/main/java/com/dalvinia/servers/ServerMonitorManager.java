/*
 * Keeps the list of enabled server monitors and moves them between normal live monitoring and the
 * data collection of one load test at a time. startPreparation registers a single
 * ServerTestManager with a compare-and-set and puts every monitor on the active metric service.
 * startLoadtestDataCollection, endLoadtestDataCollection and saveLastSamples then pass each call
 * on to every monitor, and testCompleted clears the test and activates the configurable live
 * service again. enable and disable add and remove monitors, give each one a metric set ID and
 * reuse IDs that disabled monitors hand back; both are refused while any seal is held. In each
 * method here that holds both locks, the model modification lock is taken before the monitor
 * list's own lock.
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
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.privilege.ServerMonitorLimitResult;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

public final class ServerMonitorManager {

    /**
     * Package-private, so only code in this package creates a manager; a null configuration
     * manager is rejected at once.
     */
    ServerMonitorManager(ServerMonitorConfigurationManager manager) {
        if (manager == null)
            throw new NullPointerException();
        _config_manager = manager;
    }

    /**
     * Only one test can be registered at a time: the compare-and-set from null fails, and throws
     * IllegalStateException, while another ServerTestManager is still registered.
     */
    ServerTestManager startPreparation(LoadtestController test_controller) {
        ServerTestManager rtn = new ServerTestManager(test_controller, this);
        if (!_test_manager.compareAndSet(null, rtn))
            throw new IllegalStateException();

        // mark this manager as "initialized"
        try {
            // This runs after the registration because setService reads _test_manager and passes
            // it to every monitor along with its new set ID.
            setService(LiveMetricService.getActiveInstance());
        } catch (RuntimeException e) {
            // Undoes the registration, but only if it is still ours, so a failed switch does not
            // block a later startPreparation.
            _test_manager.compareAndSet(rtn, null);
            throw e;
        }
        return rtn;
    }

    /**
     * Each monitor is told that the test has started before its sample collection resumes.
     */
    void startLoadtestDataCollection() {
        synchronized (getModelModificationLock()) {
            synchronized (_monitors) {
                for (ServerMonitor monitor : _monitors) {
                    monitor.startTest();
                    monitor.resumeSampleCollection();
                }
            }
        }
        if (_debug_state)
            Debug.log.out("ServerMonitorManager - loadtest data collection started");
    }

    void endLoadtestDataCollection() {
        synchronized (getModelModificationLock()) {
            synchronized (_monitors) {
                for (ServerMonitor monitor : _monitors)
                    monitor.stopTest();
            }
        }
    }

    /**
     * Only the registered test manager can complete; any other instance, or a second call, throws
     * IllegalStateException. The registration is cleared before the service switch, so monitors
     * are set up again with a null test manager.
     */
    void testCompleted(ServerTestManager manager) {
        // clean up and reset state
        if (!_test_manager.compareAndSet(manager, null))
            throw new IllegalStateException();
        // return to normal monitoring
        setService(ConfigurableLiveService.activateInstance());

        // let the particular test release its resources
        _config_manager.loadtestDataCollectionCompleted(manager._test_controller);
    }

    /**
     * Builds a copy under both locks so the caller can use it without holding them; the queue is
     * empty when every monitor is ready.
     */
    Queue<ServerMonitorConfiguration> getMonitorsNotCurrentlyReady() {
        LinkedList<ServerMonitorConfiguration> rtn = new LinkedList<ServerMonitorConfiguration>();
        synchronized (getModelModificationLock()) {
            synchronized (_monitors) {
                for (ServerMonitor monitor : _monitors) {
                    if (!monitor.isReadyToStartTest())
                        rtn.add(monitor._configuration);
                }
            }
        }
        return rtn;
    }

    /**
     * Does nothing if the same service instance is passed again. Otherwise every monitor gets a
     * fresh set ID from the new service's test definition, and the recycled IDs are dropped
     * because they were handed out under the previous service.
     */
    private void setService(LiveMetricService service) {
        synchronized (getModelModificationLock()) {
            if (service == _metric_service)
                return;
            if (_debug_state && _metric_service != null)
                Debug.log.out("ServerMonitorManager - changing service from " + _metric_service.getClass().getSimpleName() + " to " + service.getClass().getSimpleName());
            // enter or leave setup mode
            synchronized (_monitors) {
                // A null service is accepted only when no monitors are enabled, since nothing
                // could supply their set IDs.
                if (null == service && !_monitors.isEmpty())
                    throw new IllegalArgumentException("Cannot clear live sample set with active monitors");
                _recycled_set_ids.clear();
                // enumerate all the preexisting monitors
                for (ServerMonitor monitor : _monitors)
                    // tell them that they are being registered
                    monitor.initializeTestCollection(
                            service.getTest().getDefinition().getNextSetID(),
                            service, _test_manager.get());
            }
            _metric_service = service;
        }
        // Listeners are told of the change after the model lock has been released.
        _event_listener.activeServiceChanged(this);
    }

    /**
     * The first call installs LiveMetricService.getActiveInstance(). The nested setService takes
     * the same lock again, which Java monitors allow.
     */
    public LiveMetricService getActiveService() {
        synchronized (getModelModificationLock()) {
            if (null == _metric_service)
                setService(LiveMetricService.getActiveInstance());
            return _metric_service;
        }
    }

    /**
     * Any failure (a sealed list, a license limit or set-ID setup) leaves the monitor out of the
     * list, disables it and rethrows. Because the list wraps an ArrayList, add returns true, so a
     * false result only comes from the catch block.
     */
    boolean enable(ServerMonitor monitor) throws Exception {
        boolean rtn;
        Exception error = null;
        try {
            synchronized (_seal_locks) {
                verifyUnsealed();

                // validate it before adding it
                verifyLicenseAllowsAdding(monitor);

                // add it to the end of the list
                synchronized (getModelModificationLock()) {
                    LiveMetricService service = getActiveService();
                    rtn = _monitors.add(monitor);
                    if (rtn) {
                        // An ID handed back by a disabled monitor is used before a new one is
                        // asked for. If setup fails, the monitor is removed and the reused ID goes
                        // back into the queue.
                        Integer reused = _recycled_set_ids.poll();
                        try {
                        int set_id;
                        if (null != reused)
                            set_id = reused;
                        else
                            set_id = service.getTest().getDefinition().getNextSetID();
                        monitor.initializeTestCollection(set_id, service, _test_manager.get());
                        } catch (Exception e) {
                            _monitors.remove(monitor);
                            if (null != reused)
                                _recycled_set_ids.offer(reused);
                            throw e;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // don't pass on the error until the cleanup below has run
            error = e;
            // The error is kept until monitor.disable() below has run, so a rejected monitor still
            // releases its resources.
            rtn = false;
        }
        // clean up if this is getting ditched
        if (!rtn)
            monitor.disable();
        if (null != error)
            throw error;
        return rtn;
    }

    /**
     * Passes the same elapsed time to every enabled monitor, so their final samples line up.
     */
    void saveLastSamples(Long elapsedTime) {
        synchronized (getModelModificationLock()) {
            synchronized (_monitors) {
                for (ServerMonitor monitor : _monitors)
                    monitor.saveLastSample(elapsedTime);
            }
        }
    }

    /**
     * Returns the serials of activated sets only, and duplicate serials collapse: three sets, two
     * of them activated with the same serial, give one entry.
     */
    private static Set<String> getActivatedSerials(Collection<PrivilegeSet> sets) {
        int chain_size = sets.size() + 3;
        Set<String> rtn = new HashSet<String>(chain_size);
        for (PrivilegeSet set : sets) {
            if (set.isActivated())
                rtn.add(set.getSerial());
        }
        return rtn;
    }

    /**
     * Returns false, and leaves the monitor untouched, if it was not enabled. monitor.disable()
     * runs outside the seal lock; a returned ID of -1 means there is nothing to reuse, and any
     * other ID is queued for the next enable.
     */
    boolean disable(ServerMonitor monitor) {
        boolean rtn;
        synchronized (_seal_locks) {
            verifyUnsealed();
            rtn = _monitors.remove(monitor);
        }
        if (rtn) {
            int set_id = monitor.disable();
            if (set_id != -1)
                _recycled_set_ids.offer(set_id);
        }
        return rtn;
    }

    ThreadGroup getThreadGroup() {
        return _config_manager.getThreadGroup();
    }

    /**
     * The lock belongs to MetricStorageService, so holding it also keeps out other code that
     * synchronizes on that storage lock.
     */
    public Object getModelModificationLock() {
        return MetricStorageService.getModificationLock();
    }

    MonitorPool getMonitorPool() {
        return _monitor_pool;
    }

    public Collection<ServerMonitorConfiguration> getActiveConfigurations() {
        Collection<ServerMonitorConfiguration> rtn;
        synchronized (_monitors) {
            rtn = new ArrayList<ServerMonitorConfiguration>(_monitors.size());
            for (ServerMonitor monitor : _monitors)
                rtn.add(monitor._configuration);
        }
        return rtn;
    }

    /**
     * The index is the monitor's position in enable order, matched by configuration equals. If the
     * second monitor matches, previousIndex() after next() gives 1; with no match the result is
     * -1.
     */
    public int lookupActiveHostIndexFor(ServerMonitorConfiguration configuration) {
        synchronized (_monitors) {
            for (ListIterator<ServerMonitor> itr = _monitors.listIterator(); itr.hasNext();) {
                ServerMonitor next = itr.next();
                if (next._configuration.equals(configuration))
                    return itr.previousIndex();
            }
        }
        return -1;
    }

    /**
     * The list stays sealed while at least one seal holder is registered.
     */
    public boolean isSealed() {
        return !_seal_locks.isEmpty();
    }

    void verifyUnsealed() {
        if (isSealed())
            throw new IllegalStateException("Server list is sealed");
    }

    public int serversRequiringLicense() {
        int rtn = 0;
        for (ServerMonitor mon : _monitors) {
            if (mon.getServerMonitorType().requiresLicense())
                rtn++;
        }
        return rtn;
    }

    /**
     * Monitors whose type needs no license pass without a check. Otherwise the licensed monitors
     * are counted and PrivilegeManager is asked about one more: with 4 present it checks 5, and a
     * non-null message means the limit is exceeded.
     */
    private void verifyLicenseAllowsAdding(ServerMonitor monitor)
            throws MonitorLicenseViolationException {
        if (!monitor.getServerMonitorType().requiresLicense()) return;

        // count the monitors
        int monitors = 0;
        for (ServerMonitor mon : _monitors) {
            if (mon.getServerMonitorType().requiresLicense())
                monitors++;
        }
        // Check for too many performance monitors
        ServerMonitorLimitResult result = PrivilegeManager.getInstance()
                .checkServerMonitors(0L, monitors + 1);

        if (result.getMessage() != null) {
            throw new MonitorLicenseViolationException(result.getMessage());
        }
    }

    /**
     * The seals are kept in a list, so add is always true and the same locker can seal twice. Each
     * seal then needs its own releaseSeal, because remove drops only one entry.
     */
    public boolean requestSeal(Object locker) {
        if (locker == null) throw new NullPointerException();
        boolean rtn;
        rtn = _seal_locks.add(locker);
        if (rtn && _debug_state)
            Debug.log.out("ServerMonitorManager - sealed by " + locker + " (" + _seal_locks.size() + " seals in place)");
        return rtn;
    }

    /**
     * Returns false if this locker holds no seal; the list stays sealed until every seal is
     * released.
     */
    public boolean releaseSeal(Object locker) {
        boolean rtn;
        rtn = _seal_locks.remove(locker);
        if (rtn && _debug_state)
            Debug.log.out("ServerMonitorManager - released seal " + locker + " (" + _seal_locks.size() + " seals remaining)");
        return rtn;
    }

    /**
     * Registered listeners receive the activeServiceChanged calls made through _event_listener.
     */
    public void addListener(ServerMonitorListener listener) {
        _definition_changed_target.addTarget(listener);
    }

    public void removeListener(ServerMonitorListener listener) {
        _definition_changed_target.removeTarget(listener);
    }

    /**
     * Every public method is synchronized on the pool instance, so creating and closing the two
     * pools cannot interleave.
     */
    public class MonitorPool {

        MonitorPool() {
        }

        /**
         * The Windows pool is created on first use with the test statistics sample period. If
         * setup fails, a monitor already obtained is closed, which may close the pool; otherwise
         * an empty pool is closed before the error is rethrown.
         */
        public synchronized WindowsMonitor getWindowsMonitor(InetAddress host)
                throws PerformanceMonitorException {
            if (null == _win_pool) {
                _win_pool = new WindowsMonitorPool(getThreadGroup());
                _win_pool.setSampleInterval(SystemProperties.getInstance().getTestStatsSamplePeriod());
            }

            WindowsMonitor monitor = null;
            try {
                monitor = _win_pool.getRemoteMonitor(host);
                monitor.setActiveCounters(PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS, false);
            } catch (PerformanceMonitorException e) {
                if (null != monitor)
                    closeMonitor(monitor);
                else if (null != _win_pool && !_win_pool.hasMonitors())
                    closeWindowsMonitorPool();
                throw e;
            }
            return monitor;
        }

        /**
         * Close errors are only logged, and the field is cleared in finally so the next request
         * builds a fresh pool even after a failed close.
         */
        private synchronized void closeWindowsMonitorPool() {
            try {
                _win_pool.close();
            } catch (PerformanceMonitorException e) {
                Debug.log.out("ServerMonitorManager$MonitorPool.closeWindowsMonitorPool - unable to close query", e);
            } finally {
                _win_pool = null;
            }
        }

        /**
         * Removal errors are only logged. Once the last monitor is gone the pool is closed and
         * nulled, so a later request starts again from scratch.
         */
        public synchronized void closeMonitor(WindowsMonitor monitor) {
            try {
                _win_pool.removeMonitor(monitor);
            } catch (PerformanceMonitorException e) {
                Debug.log.out("ServerMonitorManager$MonitorPool.closeMonitor(WM): unable to close monitor", e);
            }
            if (!_win_pool.hasMonitors())
                closeWindowsMonitorPool();
        }

        /**
         * Follows the same lifecycle as the Windows pool, for HTTP monitors keyed by URL.
         */
        public synchronized HttpMonitor getHttpMonitor(HttpUrl host)
                throws PerformanceMonitorException {
            if (null == _http_pool) {
                _http_pool = new HttpMonitorPool(getThreadGroup());
                _http_pool.setSampleInterval(SystemProperties.getInstance().getTestStatsSamplePeriod());
            }

            HttpMonitor monitor = null;
            try {
                monitor = _http_pool.getRemoteMonitor(host);
                monitor.setActiveCounters(PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS, false);
            } catch (PerformanceMonitorException e) {
                if (null != monitor)
                    closeMonitor(monitor);
                else if (null != _http_pool && !_http_pool.hasMonitors())
                    closeHttpMonitorPool();
                throw e;
            }
            return monitor;
        }

        /**
         * As with the Windows pool, the field is cleared even when closing fails.
         */
        private synchronized void closeHttpMonitorPool() {
            try {
                _http_pool.close();
            } catch (PerformanceMonitorException e) {
                Debug.log.out("ServerMonitorManager$MonitorPool.closeHttpMonitorPool - unable to close query", e);
            } finally {
                _http_pool = null;
            }
        }

        /**
         * Closes and drops the HTTP pool once it holds no monitors.
         */
        public synchronized void closeMonitor(HttpMonitor monitor) {
            try {
                _http_pool.removeMonitor(monitor);
            } catch (PerformanceMonitorException e) {
                Debug.log.out("ServerMonitorManager$MonitorPool.closeMonitor(HM): unable to close monitor", e);
            }
            if (!_http_pool.hasMonitors())
                closeHttpMonitorPool();
        }

        private WindowsMonitorPool _win_pool = null;
        private HttpMonitorPool _http_pool = null;
    }

    /**
     * Checks by identity; any instance other than the registered one, including null while a test
     * is running, throws.
     */
    void validateTestManager(ServerTestManager manager) {
        if (_test_manager.get() != manager)
            throw new IllegalStateException();
    }

    ServerTestManager getTestManager() {
        return _test_manager.get();
    }

    /**
     * Holds set IDs handed back by disabled monitors. It is a concurrent queue because disable
     * offers to it outside every lock here, and it is cleared whenever the service changes.
     */
    private final Queue<Integer> _recycled_set_ids = new ConcurrentLinkedQueue<Integer>();
    /**
     * The list order is the host index that lookupActiveHostIndexFor reports.
     */
    private final List<ServerMonitor> _monitors = Collections
            .<ServerMonitor>synchronizedList(new ArrayList<ServerMonitor>());
    /**
     * Holds one entry per seal, so duplicate seals from the same locker each count.
     */
    private final Collection<Object> _seal_locks = Collections.synchronizedList(new LinkedList<Object>());
    /**
     * Stays null until startPreparation or the first getActiveService call.
     */
    private LiveMetricService _metric_service = null;
    final ServerMonitorConfigurationManager _config_manager;
    private final MonitorPool _monitor_pool = new MonitorPool();
    private final MethodDispatcher _definition_changed_target = new ConcurrentMethodDispatcher(ServerMonitorListener.class);
    /**
     * Proxy that forwards each call to every listener added to _definition_changed_target.
     */
    final ServerMonitorListener _event_listener = (ServerMonitorListener) MethodDispatcher.getImplementation(_definition_changed_target);
    /**
     * Holds the current test's manager, or null outside a test.
     */
    private final AtomicReference<ServerTestManager> _test_manager = new AtomicReference<ServerTestManager>(null);

    /**
     * Read once when the class loads; it turns on the state-change log lines.
     */
    public static boolean _debug_state = DebugProperties.getDebugState("ServerMonitorManager.state");
}
