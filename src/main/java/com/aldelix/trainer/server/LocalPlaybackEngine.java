/*
 * Runs virtual-user load tests inside this JVM and exports itself over RMI so a controller can
 * drive it: the controller pushes a test configuration, calls start, adds users per profile entry,
 * polls sample lists, and finally stops the engine or returns it to idle. Applying a configuration
 * stops the samplers and rebuilds the replay context and the test and live metric accumulators. It
 * then either starts live-only sampling at once (no load profile) or leaves the engine waiting for
 * start. start wires a test sampler into a blocking queue that waitForNextTestSamples drains in
 * batches, while a separate live sampler feeds a single-slot receiver that waitForNextLiveSamples
 * blocks on. Capacity reports combine a smoothed CPU load with heap headroom, capped by configured
 * limits, and a soft-referenced static instance allows at most one live engine per JVM.
 */
package com.aldelix.trainer.server;

import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.controller.engines.EngineConfigurationData;
import com.aldelix.trainer.controller.engines.EngineStatus;
import com.aldelix.trainer.controller.engines.EngineVersion;
import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.VUProfileStep;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.collection.EngineMetricAccumulator;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.collection.LiveMetricsAccumulator;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.collection.VUSampleCache;
import com.dalvinia.datamodel.metrics.collection.VUSampler;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.net.http.OptimizedSaveDelegate;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.process.PriorityClass;
import com.dalvinia.process.WindowsProcess;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.trainer.model.testarchive.ArchivedBC;
import com.dalvinia.trainer.model.testarchive.ArchivedTest;
import com.dalvinia.trainer.model.testarchive.diskimpl.TestArchiveDiskImpl;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.VUGroup;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.Duration;
import com.dalvinia.util.MethodDispatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Extending UnicastRemoteObject means constructing an instance exports it on the configured RMI
 * engine port. Mutable test state (configuration, accumulators, users, samplers) is guarded by the
 * instance lock, status is volatile, and the test sample queue is published through an
 * AtomicReference.
 */
@SuppressWarnings({"CollectionDeclaredAsConcreteClass", "ClassDeclaredFinal"})
public class LocalPlaybackEngine
        extends UnicastRemoteObject
        implements iPlaybackEngine {

    // Exports the object with the given client socket factory and the shared server factory,
    // records the system probe, applies the capacity properties and registers itself as the single
    // instance. It then installs an idle configuration, so a freshly built engine already has
    // accumulators and a running live sampler.
    protected LocalPlaybackEngine(final EngineClientSocketFactory sf)
            throws RemoteException {

        super(SystemProperties.getInstance().getRmiEnginePort(),
                // The engine needs a client side socket factory so it can
                // contact the controller for internal purposes
                sf, LOCAL_SERVER_FACTORY);
        // Kept so setTestConfiguration can later change the read timeout of the sockets the engine
        // opens toward the controller.
        _local_client_socket_factory = sf;
        // discover underlying system information
        _system = SystemFactory.getInstance().getSystem();


        // Fetch required configuration properties
        final SystemProperties props = SystemProperties.getInstance();
        // Once set, getPercentageLoad and getCpuSteal return 0 without querying the system probe;
        // nothing in this class clears the flag again.
        if (props.isCPUMonitoringDisabled()) {
            _cpu_monitoring_disabled = true;
        }

        // read the max engine user load limit from property file
        readEngineCapacityProperties(props);

        // Locks the class object, the same monitor used by the static synchronized peekInstance,
        // getInstance and testNewInstance, so the check and the assignment of INSTANCE cannot
        // interleave with them.
        synchronized (LocalPlaybackEngine.class) {
            // Ensure only one local instance per JVM
            final boolean initialized = INSTANCE != null;
            // A cleared soft reference counts as uninitialized, so a new engine may take the place
            // of one the garbage collector has already reclaimed.
            if (!initialized || INSTANCE.get() == null) {
                INSTANCE = new SoftReference<LocalPlaybackEngine>(this);
            }
            else {
                // Reached only while a previous engine is still strongly reachable; getInstance
                // avoids this by peeking first, and testNewInstance by clearing INSTANCE
                // beforehand.
                throw new IllegalStateException(
                        "LocalPlaybackEngine already initialized");
            }
        }

        // Must run after the fields above are set, because setTestConfiguration uses _system, the
        // client socket factory and the user group.
        createIdleTestConfiguration();
    }


    /**
     * Creates a blank/idle test configuration.
     * <p>
     * The test configuration simply has a single, empty metric definition.
     * </p>
     * <p>
     * This method could be designed to reuse the same, blank test configuration
     * for subsequent calls if desired; there is no requirement that a new blank
     * test be created each time.
     * </p>
     */
    private void createIdleTestConfiguration() {
        final EngineConfigurationData conf;
        // The set id is taken from the test definition and the engine metric set is built while
        // holding the metric storage modification lock, so no other modification can slip in
        // between getNextSetID and the creation of the definition.
        synchronized (MetricStorageService.getModificationLock()) {
            final LoadtestResult test =
                    ConfigurableLiveService.createConfigurableService().getTest();

            final LoadtestResultDefinition test_defs =
                    test.getDefinition();
            final EngineMetricSetDefinition set_def =
                    new EngineMetricSetDefinition(
                            test_defs.getNextSetID(), getName());
            EngineMetricAccumulator.initializePreferredDefinitions(set_def);

            conf = EngineConfigurationData.createIdleTestConfigurationData(
                    test, set_def);
        }
        // Applied outside the metric lock; setTestConfiguration synchronizes on this engine
        // instead.
        setTestConfiguration(conf);
    }

    /**
     * Reads the user count from the metrics accumulator. No locks are required.
     *
     * @return The number of current virtual users.
     */
    protected int getNumUsers() {
        // Returns 0 both before an accumulator exists and while the accumulator has no test
        // summary accumulator yet.
        return _accumulator == null
                || _accumulator.getTestSummaryAccumulator() == null
                ? 0 : _accumulator.getTestSummaryAccumulator().getUsers();
    }


    public String getStatusString()
            throws RemoteException {

        String status;
        // Falls back to "Unknown" only when no status value is held.
        if(_status == null)
            status = "Unknown";
        else
            status = _status.toString();

        return status;
    }


    /**
     * Maps memory usage of the agent to a status value.
     *
     * @return 2 if memory is critical, 1 if low, 0 if normal.
     */
    private int getMemoryStatus() {
        // Strict comparisons decide the band: 96 percent gives 2, 85 gives 1, exactly 95 gives 1
        // and exactly 80 gives 0.
        final int percent;
        return (percent = getMemoryPercentage()) > 95
                ? 2
                : (percent > 80
                ? 1
                : 0);
    }


    /**
     * Gets the name of this engine.
     *
     * @return the name.
     */
    @Override
    public String getName() {
        return _strName;
    }


    /**
     * Sets the name of this engine.
     *
     * @param name the name.
     */
    @Override
    public void setName(final String name)
            throws RemoteException {
        _strName = name;
    }


    // Delegates to the static lookup, so getLocalVersion gives the same answer with or without a
    // live instance.
    public EngineVersion getVersion() {
        return getVersionFromPlugin();
    }


    /**
     * Starts the samplers for the configured test and marks the engine as
     * running.
     *
     * @throws java.rmi.RemoteException is thrown if a network error occurs.
     */
    @Override
    public void start()
            throws RemoteException, IllegalArgumentException {

        // Status goes to INITIALIZING before any sampler exists and to RUNNING only after both
        // samplers have started, so addUsersToEntry, which requires RUNNING, cannot add users
        // before sampling begins.
        setStatus(EngineStatus.INITIALIZING);
        // Refreshes the memory baseline before the test, so later capacity estimates measure
        // growth from the pre-test footprint.
        recalcMemoryBaseline();

        synchronized (this) {

            //clear CPU sample accumulators recording CPU load
            _cpu_filter.reset();

            // Each start gets a fresh unbounded queue; the sampler's cache callback only appends
            // to it, and waitForNextTestSamples is its only reader.
            final BlockingQueue<EngineSampleList> test_cache =
                    new LinkedBlockingQueue<EngineSampleList>();
            final VUSampleCache sample_cache = new VUSampleCache() {
                @Override
                public void cacheSamples(final EngineSampleList samples) {
                    test_cache.add(samples);
                }
            };

            // Resets the live receiver and builds a new live sampler from the current live sample
            // period, so a period set through setLiveDataConfiguration takes effect here.
            prepLiveSamplerForStart();
            // The test sampler takes its period from the load profile, so start needs a
            // configuration that has a load profile; it runs above normal thread priority while
            // the live sampler runs below it.
            _sampler = new VUSampler(_config.getLoadProfile().getSamplePeriod(),
                    _accumulator, sample_cache);
            _sampler.setPriority(Thread.NORM_PRIORITY + 3);

            // Publish the new cache before starting the sampler in the spirit
            // of safely constructing objects.
            _test_cache.set(test_cache);

            // One timestamp is shared by the accumulator and both samplers so their sample
            // intervals line up.
            final long start_time = System.currentTimeMillis();
            _accumulator.setStartTime(start_time);

            _sampler.start(start_time);
            _live_sampler.start(start_time);

        }

        setStatus(EngineStatus.RUNNING);
    }


    /* Recomputes the memory baseline and the memory available for VUs.*/
    private void recalcMemoryBaseline() {
        final Runtime rt = Runtime.getRuntime();
        final long total_mem = rt.totalMemory();
        final long used_mem = total_mem - rt.freeMemory();

        // The baseline is the lowest used-heap reading seen while the reserved heap keeps its
        // size; a resize restarts it. Example: total 1000 MB and baseline 300 MB leave 0.8 × 1000
        // − 300 = 500 MB for virtual users, and the result never drops below 0.
        if (used_mem < _baseline_memory || total_mem != _total_memory) {
            _total_memory = total_mem;
            _baseline_memory = used_mem;
            _mem_available_for_vus = Math.max(
                    0, (long) (_total_memory * MEMORY_USAGE_LIMIT)
                    - _baseline_memory);
        }
    }


    @SuppressWarnings({"FeatureEnvy"})
    public long getMemoryCapacity() {
        // Reports the heap currently reserved by the JVM rather than its maximum, so the
        // percentage derived from it can shift as the heap grows or shrinks.
        return Runtime.getRuntime().totalMemory();
    }


    public long getMemoryUsed() {
        final Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }


    public long getRemainingMemory() {
        // Applies the same 0.8 factor as MEMORY_USAGE_LIMIT to the currently free heap; used here
        // only in the debug message for the out-of-memory case.
        return (long) (Runtime.getRuntime().freeMemory() * 0.8);
    }


    public int getMemoryPercentage() {
        // Used heap over reserved heap as a truncated whole percent; for example 850 of 1000 bytes
        // gives 85.
        return (int) ((double) getMemoryUsed() / getMemoryCapacity() * 100);
    }


    // Returns how many more users may be added: the starting capacity when no users run, 0 when
    // memory is low or the smoothed CPU load exceeds 70, otherwise the smaller of a CPU-based and
    // a memory-based projected total, capped at _max_user_capacity, minus the active users. Each
    // call with users present records one CPU sample, so the average depends on how often this is
    // polled.
    @Override
    public int getRemainingCapacity() {
        int max_users;
        final int max_sys_load;

        // when there are no active users, report the starting capacity
        if (getNumUsers() == 0) {
            if (_debug_metrics) {
                Debug.log.out("LocalPlaybackEngine:getRemainingCapacity(): "
                        + "getNumUsers() == 0");
            }

            // With no users there is no per-user cost to extrapolate from, so the configured
            // starting capacity is reported instead.
            return _starting_user_capacity;
        }

        // Any non-zero status, meaning more than 80 percent of the reserved heap in use, makes the
        // method return 0 below.
        final int memory_limit = getMemoryStatus();
        final int instant_load = getPercentageLoad();

        //add instantaneous load to average running tally
        _cpu_filter.recordSample(instant_load);

        // out of memory, don't return any capacity until memory is freed
        if (memory_limit != 0) {
            if (_debug_metrics) {
                Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): "
                        + "out of memory: " + getRemainingMemory());
            }

            return 0;
        }


        // The filter's running average, not the instant reading, drives the CPU projection.
        int sys_load = _cpu_filter.getAverageLoad();
        // Besides the caution range, the floor of 2 keeps load_ratio above zero, so the division
        // in the projection below always has a positive divisor.
        if (sys_load == 0) {
            sys_load = 2;   //  Minimum CPU load taking caution range into account
        }

        /** @todo Consider working in the remaining CPU capacity which might */
        // not linearly increase with CPU utilization as the utilization
        // increases.
        double load_ratio = (double) sys_load / DEFAULT_MAXIMUM_LOAD;
        // The cap matters only for loads above 70, which the next check rejects anyway.
        if (load_ratio > 1.0) {
            load_ratio = 1.0;
        }

        // determine the max user limitation based on load
        if (sys_load > DEFAULT_MAXIMUM_LOAD) {
            if (_debug_metrics) {
                Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): "
                        + "load over engine limit: " + sys_load);
            }

            return 0;
        }
        final int active_users = getNumUsers();
        // Scales the active users linearly up to the 70 percent ceiling: with 10 users at an
        // average load of 20, load_ratio is 20/70 and the projection is 10 / (20/70) = 35 users in
        // total.
        max_sys_load = load_ratio > 0.0
                ? (int) (active_users / load_ratio) : _max_user_capacity;

        // i.e. average cpu usage among our context users is 10%, we can run
        // this many total users:
        // 70% = X, 10% = 10users, X=70*10/10=70 users,
        // minus current we can allow 70-10=60

        // determine the max users based on physical resource capacity ( memory )

        //recalculate baseline memory and remaining memory available for VUs
        recalcMemoryBaseline();

        // Uses the measured heap growth since the baseline but charges at least 1000 bytes per
        // active user, so the divisor is positive whenever users are present.
        final long resource_required = Math.max(
                getMemoryUsed() - _baseline_memory,
                DEFAULT_PER_USER_MEM_CONSUMPTION * active_users);

        // Extrapolates memory per user: 10 users, 500 MB available and 100 MB consumed give 10 ×
        // 500 / 100 = 50 users in total.
        max_users = Math.round((float) active_users * _mem_available_for_vus
                / resource_required);

        //report capacity limit as that which results in greatest minimum throughput
        // and degradation( limit is the smallest of the two values expressed
        // as totals )
        if (max_sys_load < max_users) {
            // The smaller of the two projections wins; 35 from CPU against 50 from memory yields
            // 35, and 35 − 10 active users would then be returned.
            max_users = max_sys_load;
            if (_debug_metrics) {
                Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): "
                        + "limited by system load to " + max_users);
            }
        }
        else if (_debug_metrics) {
            Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): "
                    + "limited by memory to " + max_users);
        }

        //allow user to override excessively high computed values
        // let's say we project 300 users but we don't want to exceed more than 100
        if (max_users > _max_user_capacity) {
            if (_debug_metrics) {
                Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): "
                        + "limited by EngineUserCapacity property");
            }

            max_users = _max_user_capacity;
        }

        if (_debug_metrics) {
            Debug.log.out("LocalPlaybackEngine.getRemainingCapacity() = "
                    + (max_users - active_users));
        }

        // The result can be negative when more users are running than the projection allows, since
        // nothing here clamps it at zero.
        return max_users - active_users;
    }


    //In some environments, the CPU monitoring mechanisms are not compatible.
    // If this flag is set to true, the engine reports no CPU load.
    private boolean _cpu_monitoring_disabled = false;

    /**
     * Gets the local computer current CPU load.
     *
     * @return the current CPU load.
     */
    public int getPercentageLoad() {
        if (_cpu_monitoring_disabled) {
            return 0;
        }
        try {
            return _system.getLoad();
        }
        catch (Exception x) {

            // A failed probe is recorded as full load, which pushes the smoothed average toward
            // the overload cutoff instead of understating load.
            return 100;
        }
    }


    /**
     * @return the percentage of the host's physical memory in use, or 0 when it cannot be read.
     */
    public int getOsMemoryUtilization() {
        try {
            // Any failure in the estimator is reported as 0 percent.
            return OsMemoryEstimator.getInstance().getHostMemoryUsage();
        }
        catch (Exception x) {
            return 0;
        }
    }


    /**
     * @return the disk utilization percentage, or null when it cannot be read.
     */
    public Integer getDiskUtilization() {
        try {
            return _system.getDiskUtilization();
        }
        catch (Exception x) {
            return null;
        }
    }


    public int getCpuSteal() {
        if (_cpu_monitoring_disabled) {
            return 0;
        }
        try {
            // Unlike getPercentageLoad, a failing probe here reports 0 rather than 100.
            return _system.getStealPercent();
        }
        catch (Exception x) {

            return 0;
        }
    }

    @Override
    public synchronized TestConfigurationDescription getActiveTestDescription() {
        // Synchronized so it reads the configuration that setTestConfiguration publishes under the
        // same lock.
        return _config.getTestDescription();
    }


    @Override
    public void setTestConfiguration(
            final PreparedObjectSerializer<EngineConfigurationData> ser) {

        // Unwraps the serialized configuration, applies it and then adjusts process priority; the
        // console line appears only for load tests, recognized by a load profile.
        final EngineConfigurationData ecd = ser.getObject();

        if (ecd.getVuConfigurationData().getLoadProfile() != null) {
            Debug.log.out(
                    TextFactory.getText("console.LoadEngine.received_test",
                            ecd.getName()));
        }

        setTestConfiguration(ecd);
        // Must follow the configuration step because prepareForLoadTest chooses the priority from
        // the load profile of the newly stored _config.
        prepareForLoadTest();
    }


    /**
     * Stops the test and live samplers.
     * <p>
     * This method is synchronized to ensure the sampler fields are
     * "correctly published" (think thread safety).
     * </p>
     */
    private synchronized void stopSamplers() {
        // Nulling each field after stopping lets later calls skip it and leaves start and
        // prepLiveSamplerForStart to build fresh samplers.
        if (_sampler != null) {
            _sampler.stop();
            _sampler = null;
        }
        if (_live_sampler != null) {
            _live_sampler.stop();
            _live_sampler = null;
        }
    }


    private synchronized void prepLiveSamplerForStart() {
        // Caching null empties the slot and, since null is not the end marker, marks the receiver
        // as not stopped: a reader that last saw a list wakes with null, and later readers block
        // until the new sampler delivers.
        _live_cache.resetForNewSampler();
        _live_sampler = new VUSampler(
                _live_sample_period, _live_accumulator, _live_cache);
        _live_sampler.setPriority(Thread.NORM_PRIORITY - 1);
    }


    private synchronized void setTestConfiguration(
            final EngineConfigurationData ecd) {

        // The whole method runs under the engine lock, so other synchronized members see either
        // the old or the new configuration, never a partial mix.
        setStatus(EngineStatus.INITIALIZING);

        // Samplers stop before the accumulators they read are replaced below.
        stopSamplers();

        // Start using the controller's time zone (hopefully temporarily)
        Debug.log.setTimeZone(ecd.getControllerTimeZone());
        // The load profile is initialized before _config is taken from the data, since start and
        // the timeout setting below read its sample period.
        ecd.initializeLoadProfile();
        _config = ecd.getVuConfigurationData();
        _param_provider = ecd.getParameterProvider();
        _users.setRepeatControllers(
                VURepeatController.parseMaxRepeats(ecd.getMaxRepeats()));
        _users.setDomainOwnershipConfiguration(
                ecd.getDomainOwnershipConfiguration(),
                ecd.getDomainValidationContext());

        // Applies the controller-supplied properties before SystemProperties is read, so session
        // logging and timeout settings below reflect this test.
        ecd.applySystemProperties();
        final SystemProperties props = SystemProperties.getInstance();


        // Session archives exist only for load tests with session logging enabled; _archive and
        // _bc_archives are set or cleared together, and configureLogging checks _archive first, so
        // a stale _vus_to_archive has no effect when logging is off.
        if (props.isSessionLoggingEnabled() && _config.getLoadProfile() != null) {
            final File root_dir = new File(props.getSessionLoggingLocation());
            _archive = new TestArchiveDiskImpl(root_dir).createTest();
            _bc_archives = new HashMap<ProfileEntryMetricSetDefinition, ArchivedBC>();
            _vus_to_archive = props.getSessionLoggingNumUsers();
        }
        else {
            _archive = null;
            _bc_archives = null;
        }

        // A new replay context and accumulators for each configuration keep metrics and shared
        // replay state from carrying over between tests.
        _context = new ReplayContext();
        _accumulator = new VUMetricsAccumulator(_config, _context, this);

        _live_accumulator =
                new LiveMetricsAccumulator(
                        _accumulator, _config.getTestDescription(), _system.getLocalPerformanceMonitor());
        // The live stream starts with only the engine metric set; setLiveDataConfiguration can
        // replace the ids later.
        _live_accumulator.setMetricIDs(Collections.singleton(
                ecd.getVuConfigurationData().getTestDescription().
                        getEngineDefinitions().getSetId()));

        // Without a load profile (idle or validation configuration) live sampling starts
        // immediately, from the earlier of the controller's test start time and now, and the
        // socket read timeout returns to the default.
        if (_config.getLoadProfile() == null) {
            prepLiveSamplerForStart();
            _live_sampler.start(Math.min(
                    ecd.getTestStartTime(), System.currentTimeMillis()));
            setStatus(EngineStatus.IDLE);
            // return to default read time
            _local_client_socket_factory.setSocketTimeout(
                    props.getDefaultAgentReadTimeout());
        }
        else {
            // For load tests the read timeout becomes three sample periods; a 10 second period
            // gives 30000 ms.
            _local_client_socket_factory.setSocketTimeoutMs(
                    (int) (3 * _config.getLoadProfile().getSamplePeriodDuration()
                            .toMilliSeconds()));
        }

        // Requests a garbage collection and JIT compilation of VirtualUser between tests; the
        // boolean result is discarded.
        optimizeForNewTest();
    }


    @Override
    public List<EngineSampleList> waitForNextTestSamples()
            throws InterruptedException {

        // Blocks for at least one list, then drains whatever else is queued, so each call returns
        // a batch. Returns null when no queue is published or the batch held only the end marker;
        // the marker also unpublishes the queue, so the next call returns null at once.
        List<EngineSampleList> deliverable;

        final BlockingQueue<EngineSampleList> cache = _test_cache.get();
        if (cache == null) {
            deliverable = null;
        }
        else {
            final EngineSampleList first = cache.take();
            deliverable = new ArrayList<EngineSampleList>(cache.size() + 1);
            deliverable.add(first);
            cache.drainTo(deliverable);

            if (deliverable.remove(VUSampler.NO_MORE_SAMPLES)) {
                // compareAndSet leaves alone any newer queue that start may have published in the
                // meantime.
                _test_cache.compareAndSet(cache, null);
                if (deliverable.isEmpty()) {
                    deliverable = null;
                }
            }
        }

        return deliverable;
    }


    /**
     * The engine keeps one live sample stream; every session receives it, and each list carries
     * the id of the test it belongs to.
     */
    @Override
    public EngineSampleList waitForNextLiveSamples(final java.util.UUID session_id)
            throws InterruptedException {

        // session_id is not used; every caller waits on the same receiver and gets the same lists.
        return _live_cache.waitForSamples();
    }


    // Holds only the latest live sample list rather than a queue: a newer list overwrites an
    // unread one, and each waiter wakes on the next change. _stopped starts true, so readers
    // return null at once until a reset marks the receiver active.
    static final class LiveSampleReceiver
            implements VUSampleCache {

        @Override
        public synchronized void cacheSamples(final EngineSampleList samples) {

            // The end marker sets the stopped flag and empties the slot; any other value,
            // including the null passed by a reset, clears the flag.
            _stopped = VUSampler.NO_MORE_SAMPLES.equals(samples);
            if (_stopped) {
                _deliverable = null;
            }
            else {
                _deliverable = samples;
            }

            notifyAll();
        }


        public synchronized EngineSampleList waitForSamples()
                throws InterruptedException {

            // When stopped, the current slot (null) returns immediately; otherwise it waits until
            // the slot holds a different object or the end marker arrives, and the loop absorbs
            // spurious wakeups. Comparison is by identity, so re-caching the same list wakes no
            // one.
            if (!_stopped) {
                final EngineSampleList last_deliverable = _deliverable;

                do {
                    wait();
                }
                while (last_deliverable == _deliverable && !_stopped);
            }

            return _deliverable;
        }


        public void resetForNewSampler() {
            cacheSamples(null);
        }


        private boolean _stopped = true;
        private EngineSampleList _deliverable = null;
    }


    @Override
    public synchronized int setLiveDataConfiguration(
            final Collection<Integer> metric_ids,
            final int sample_period) {

        // The new period is only read when the live sampler is next built in
        // prepLiveSamplerForStart; the running sampler keeps the old one. The metric ids take
        // effect through the current live accumulator.
        _live_sample_period = sample_period;
        return _live_accumulator.setMetricIDs(metric_ids);
    }


    private static boolean optimizeForNewTest() {
        System.gc();
        Compiler.enable();
        return Compiler.compileClass(VirtualUser.class);
    }

    //change engine priority to increase background loadtest priority
    private boolean prepareForLoadTest() {
        // Walks up to the root thread group so the debug dump lists every thread in the JVM.
        if (_debug_dump_threads) {
            ThreadGroup thread_group = Thread.currentThread().getThreadGroup();
            while (thread_group.getParent() != null) {
                thread_group = thread_group.getParent();
            }
            thread_group.list();
        }

        // Reloads the network address configuration for every new configuration, on all platforms.
        NetworkAddressFactory.loadConfigurationFile();

        boolean prepared = false;

        // process priorities only supported by Windows
        if (_system instanceof WindowsSystem) {
            // Raises the process to above-normal priority for load tests and restores the saved
            // priority when a configuration without load profile arrives. A non-null saved value
            // marks that the priority is currently raised, so back-to-back load tests do not
            // overwrite the original priority.
            try {
                final WindowsProcess process =
                        ((WindowsSystem) _system).getCurrentProcess();
                synchronized (this) {
                    //no load profile indicates validation test, not load
                    if (_config.getLoadProfile() == null) {
                        if (_previous_engine_process_priority != null) {
                            process.setPriorityClass(
                                    _previous_engine_process_priority);
                            _previous_engine_process_priority = null;
                        }
                    }
                    else if (_previous_engine_process_priority == null) {
                        _previous_engine_process_priority =
                                process.getPriorityClass();
                        process.setPriorityClass(
                                PriorityClass.ABOVE_NORMAL_PRIORITY_CLASS);
                    }
                    // Reported true even when no priority change was needed.
                    prepared = true;
                }
            }
            catch (IOException x) {
                Debug.log.out(
                        "LocalPlaybackEngine.prepareToRun() - unable to adjust "
                                + "current process priority", x);
            }
        }

        return prepared;
    }


    @Override
    public void stop() {

        // Swaps in an empty user group under the lock and stops the old group outside it, so
        // synchronized calls are not blocked while users shut down. The status stays STOPPING
        // afterwards until a new configuration sets it.
        setStatus(EngineStatus.STOPPING);

        VUGroup old_users;
        synchronized (this) {
            stopSamplers();
            old_users = _users;
            _users = new VUGroup();
        }

        try {
            // An interruption while stopping is logged and not rethrown.
            old_users.stop();
        }
        catch (InterruptedException ex) {
            Debug.log.out("LocalPlaybackEngine.stop()", ex);
        }

        Debug.log.out(TextFactory.getText("console.LoadEngine.stopped"));
    }


    @Override
    public boolean stopTest(final String test_name) {
        // Reads the configuration under the lock but compares and stops outside it. A matching
        // name stops users and samplers, installs the idle configuration and restores process
        // priority; test_name must not be null.
        boolean arg_stopped = false;
        final VUConfigurationData config;
        synchronized (this) {
            config = _config;
        }

        if (config != null && test_name.equals(config.getName())) {
            stop();
            arg_stopped = true;
            createIdleTestConfiguration();
            prepareForLoadTest();
        }

        return arg_stopped;
    }


    @Override
    public synchronized void applyUserContextPlayMode(
            final com.dalvinia.net.http.PlayMode mode) {

        _users.applyUserContextPlayMode(mode);
    }


    @Override
    public void setMaximumCapacity(final int capacity) {
        // Not synchronized; addUsersToEntry reads the value under the engine lock.
        _max_user_capacity = capacity;
    }


    @Override
    public List<com.dalvinia.realbrowsers.model.browsers.BrowserSpecification> getSupportedBrowsers() {
        return com.dalvinia.realbrowsers.model.browsers.BrowserSpecification.getAvailableBrowserSpecifications();
    }


    /**
     * @return how many more real browser users this engine may run; never negative.
     */
    @Override
    public int getRealBrowserRemainingCapacity() {
        return Math.max(0, _max_real_user_capacity - _users.getRealBrowserUserCount());
    }


    /**
     * No command functions are supported by this engine, so every descriptor is rejected.
     */
    @Override
    public Object receiveCommand(final Object[] command) {
        throw new IllegalArgumentException("Unsupported engine command: "
                + (command == null || command.length == 0 ? null : command[0]));
    }


    @Override
    public synchronized void applyUserContextPlayMode(
            final int mode)
            throws IllegalArgumentException {

        _users.applyUserContextPlayMode(com.dalvinia.net.http.PlayMode.upgradePlayMode(mode));
    }


    @Override
    public int[] addUsers(final int[] vu_counts, final long ramp_time_milliseconds) {

        // Entry i of the result is the number actually started for profile entry i, or 0 when the
        // engine is not RUNNING.
        final int[] actual_vu_counts = new int[vu_counts.length];
        for (int i = 0; i < vu_counts.length; ++i) {
            actual_vu_counts[i] =
                    addUsersToEntry(i, vu_counts[i], ramp_time_milliseconds);
        }
        return actual_vu_counts;
    }


    /**
     * Spreads the users evenly over the first number_of_contexts profile entries; the first
     * entries take the remainder. Example: 7 users over 3 entries gives 3, 2 and 2.
     */
    @Override
    public int addUsers(final int number_of_users, final int number_of_contexts,
            final long ramp_time_milliseconds) {

        // With number_of_contexts 0 the loop never runs, so no division by zero occurs and 0 users
        // are added.
        final int[] vu_counts = new int[number_of_contexts];
        for (int i = 0; i < number_of_contexts; ++i) {
            vu_counts[i] = number_of_users / number_of_contexts
                    + (i < number_of_users % number_of_contexts ? 1 : 0);
        }
        int added = 0;
        for (final int count : addUsers(vu_counts, ramp_time_milliseconds)) {
            added += count;
        }
        return added;
    }


    @SuppressWarnings({"SynchronizedMethod"})
    private synchronized int addUsersToEntry(
            final int def_index, final int vus_remaining, final long ramp_time_milliseconds) {

        int vu_count = vus_remaining;

        // Requests outside a running test are dropped, not queued.
        if (_status != EngineStatus.RUNNING) {
            if (_debug_add_user) {
                Debug.log.out("LocalPlaybackEngine:addUsers() Not running "
                        + "test. Not adding " + vu_count);
            }

            return 0;
        }

        // Trims the request to fit the capacity; capacity 100 with 95 users and a request of 10
        // adds 5.
        if (vus_remaining + _users.size() > _max_user_capacity) {
            if (_debug_add_user) {
                Debug.log.out("LocalPlaybackEngine:addUsers() requested "
                        + "addition of " + vus_remaining + " would exceed "
                        + "the EngineUserCapacity property...will only add "
                        + (_max_user_capacity - _users.size()));
            }

            vu_count = _max_user_capacity - _users.size();
        }

        if (_debug_add_user) {
            Debug.log.out("LocalPlaybackEngine:addUsers() Adding " + vu_count);
        }

        //  Look up the profile entry; in random start mode each new user gets
        //  its own startup delay.
        final ProfileEntryMetricSetDefinition defs =
                _config.getTestDescription().
                        getTestDefinitions().getProfileEntryDefinitions().get(
                        def_index);

        // def_index must be a valid index into the profile entry definitions, in the same order as
        // the counts passed to addUsers.
        if (defs.getProfileEntry().getStartMode() == LoadProfileEntry.StartMode.RANDOM) {

            // In random mode each user starts separately with a delay drawn uniformly from zero up
            // to the ramp time.
            for (int i = 0; i < vu_count; i++) {
                // Create a fraction of the ramp time for
                // the initial delay. This way, we don't get a delay of greater
                // than the ramp, with a chance we don't
                // delay much at all. This will work well if a decent amount
                // of users are given.
                long delay = (long) (_random.nextDouble()
                        * ramp_time_milliseconds);

                // don't waste time if the engine is idle (aka, hasn't a user
                // for this engine.)
                if (_users.size() == 0) {
                    // The check runs for each user, so the delay is dropped only while the group
                    // reports no users.
                    delay = 0;
                }

                createAndStartNewUsers(def_index, defs, delay, 1);

                if (_debug_add_user) {
                    Debug.log.out("LocalPlaybackEngine:addUsers() Started "
                            + "playback of " + defs.getName() + " with VUs: "
                            + vu_count + ", delay=" + delay);
                }
            }
        }
        else {
            // Other start modes start the whole batch at once with no delay, so
            // ramp_time_milliseconds is not used.
            createAndStartNewUsers(
                    def_index, defs, 0, vu_count);
            if (_debug_add_user) {
                Debug.log.out("LocalPlaybackEngine:addUsers() Started "
                        + "playback of " + defs.getName() + " with VUs: "
                        + vu_count);
            }
        }

        if (_debug_add_user) {
            Debug.log.out(
                    "LocalPlaybackEngine:addUsers() Total number of VUs is: "
                            + _users.size());
        }
        return vu_count;
    }


    // Each user gets its own user context and a ParameterProvider wrapping the shared parameter
    // set provider, and shares the replay context and accumulator. Stepped browser testcases take
    // a separate path that skips the save delegate, session archive and repeat controller.
    private void createAndStartNewUsers(
            final int hopefully_excess_userListener_index,
            final ProfileEntryMetricSetDefinition defs, final long startup_delay,
            final int vu_count) {

        for (int i = 0; i < vu_count; i++) {
            final UserContext context =
                    defs.getProfileEntry().createUserContext(_config);

            context.setReplayContext(_context);

            // A browser testcase is played by a browser user, in the first browser this engine supports
            if (defs.getProfileEntry().getITestcase() instanceof SteppedTestcase) {
                // Takes the first entry of getSupportedBrowsers, so at least one browser
                // specification must be available.
                final SteppedBrowserVirtualUser bvu = new SteppedBrowserVirtualUser(
                        _users, defs, getSupportedBrowsers().get(0), context,
                        new ParameterProvider(_param_provider), _accumulator);
                bvu.setStartupDelay(startup_delay);
                bvu.play();
                continue;
            }

            final VirtualUser vu = new VirtualUser(
                    _users,
                    context,
                    new ParameterProvider(_param_provider),
                    defs,
                    _accumulator);

            // The save delegate is bound to this user's state and the shared replay context before
            // playback starts.
            final OptimizedSaveDelegate delegate =
                    new OptimizedSaveDelegate(vu.getUserState(), _context);
            context.getNetworkContext().setContentSaveDelegate(delegate);
            configureLogging(vu, defs);

            // The profile entry index selects the repeat controller that limits this user's
            // repeats.
            _users.configureRepeatConroller(vu,
                    hopefully_excess_userListener_index);

            vu.setStartupDelay(startup_delay);
            // The delay is set before play so the user waits before its first step.
            vu.play();
        }
    }


    private void configureLogging(
            final VirtualUser vu, final ProfileEntryMetricSetDefinition defs) {

        // Archiving is active only when setTestConfiguration created an archive; _bc_archives is
        // non-null in exactly that case.
        if (_archive == null) {
            return;
        }

        if (_vus_to_archive == 0) {
            return;
        }

        // One archived BC per profile entry is created on first use, and each archived user lowers
        // the remaining budget until it reaches 0.
        ArchivedBC bc = _bc_archives.get(
                defs);
        if (bc == null) {
            bc = _archive.createBC();
            _bc_archives.put(defs, bc);
        }

        vu.setArchive(bc.createVU());
        --_vus_to_archive;
    }


    @Override
    public void sendFile(
            final byte[] file_data, final String file_path)
            throws RemoteException, IOException, FileNotFoundException {

        if (_debug_sendFile) {
            Debug.log.out("LocalPlaybackEngine:sendFile() called with "
                    + file_path);
        }
    }


    @Override
    public void sendFile(
            final SerializableFile file)
            throws IOException {
    }


    @Override
    public SerializableFile downloadFile(final IFilePath path)
            throws IOException {
        return new SerializableFile(path);
    }


    @Override
    public Collection<FileMetaInfo> filterOutAvailableFiles(
            final Collection<FileMetaInfo> available_files) {

        return Collections.emptyList();
    }


    @Override
    public synchronized void initializeUploadManager(
            final UploadFileManager upload_manager)
            throws IOException {

        // Synchronized so the provider is installed on the user group currently held by _users.
        _users.setFileContentProvider(
                upload_manager.loadContentProvider());
    }


    // Stores the status before notifying listeners through the dispatcher proxy, which receives
    // the enum ordinal rather than the enum.
    private void setStatus(final EngineStatus status) {
        _status = status;
        _listener.statusChanged(status.ordinal());
    }


    @Override
    public EngineStatus getStatus() {
        return _status;
    }


    @Override
    public DataBlock collectDiagnosticLog(final int tail_bytes)
            throws IOException {

        return AgentApplication.collectDiagnosticLog(Debug.log, tail_bytes, true);
    }


    @Override
    public boolean resetDiagnosticLog(final long new_size)
            throws IOException {

        // Casts the shared logger, so Debug.log must be a FileAndConsoleLogger or this throws
        // ClassCastException.
        return ((FileAndConsoleLogger) Debug.log).resetLog(new_size);
    }


    // Idle termination does not apply to the local engine.
    @Override
    public void setIdleTermination(boolean b, Duration duration) {
        // ignored
    }


    @Override
    public Duration getIdleTerminationDuration() {
        // null here together with isIdleTerminationEnabled returning false means no idle limit
        // applies.
        return null;
    }


    @Override
    public boolean isIdleTerminationEnabled() {
        return false;
    }


    public void addPlaybackEngineStatusListener(
            final PlaybackEngineStatusListener lsnr) {

        _listener_manger.addTarget(lsnr);
    }


    public void removePlaybackEngineStatusListener(
            final PlaybackEngineStatusListener lsnr) {

        _listener_manger.removeTarget(lsnr);
    }


    // _listener is a proxy obtained from this dispatcher, so setStatus reaches whatever listeners
    // the add and remove methods have registered.
    private final MethodDispatcher _listener_manger =
            new ConcurrentMethodDispatcher(
                    PlaybackEngineStatusListener.class);
    protected final PlaybackEngineStatusListener _listener =
            (PlaybackEngineStatusListener) MethodDispatcher.getImplementation(
                    _listener_manger);


    // cached instance of itself
    private static Reference<LocalPlaybackEngine> INSTANCE;


    // These four are replaced together by setTestConfiguration under the engine lock; readers
    // outside the lock, such as getNumUsers, may see either the old or the new accumulator.
    private VUConfigurationData _config;
    private ReplayContext _context;
    private VUMetricsAccumulator _accumulator;
    private LiveMetricsAccumulator _live_accumulator;

    // Returns null when no engine was created or the soft reference was cleared; it never creates
    // an engine.
    private static synchronized LocalPlaybackEngine peekInstance() {
        LocalPlaybackEngine local = null;
        if (INSTANCE != null) {
            local = INSTANCE.get();
        }
        return local;
    }


    public static boolean instanceIsRemoteEngine() {
        final LocalPlaybackEngine peeked_instance = peekInstance();
        if (peeked_instance == null) {
            return false;
        }
        else {
            try {
                // The LinkageError catch covers a RemotePlaybackEngine class that cannot be
                // loaded, which then counts as not remote.
                return peeked_instance instanceof RemotePlaybackEngine;
            }
            catch (LinkageError le) {
                return false;
            }
        }
    }


    // throws remote as well because a class is returned that extends
    // UnicastRemoteObject
    public static synchronized LocalPlaybackEngine getInstance()
            throws RemoteException {
        // Both this and the constructor's check hold the class lock, so concurrent first calls
        // create only one engine.
        LocalPlaybackEngine value_to_ret = peekInstance();

        if (value_to_ret == null) {
            value_to_ret = new LocalPlaybackEngine(
                    createDefaultRmiClientSocketFactory());
        }
        return value_to_ret;
    }


    private static EngineVersion getVersionFromPlugin() {

        return SystemProperties.getInstance().getEngineVersion();
    }


    public static EngineVersion getLocalVersion() {
        final LocalPlaybackEngine local = peekInstance();
        final EngineVersion version;

        if (local != null) {
            version = local.getVersion();
        }
        else {
            version = getVersionFromPlugin();
        }

        return version;
    }


    /**
     * Discards the cached instance and creates a new engine.
     *
     * @return the newly created engine.
     */

    public static synchronized LocalPlaybackEngine testNewInstance()
            throws RemoteException {
        // Clearing the reference first lets the constructor's single-instance check pass even
        // while the old engine is still reachable.
        INSTANCE = null;
        return new LocalPlaybackEngine(
                createDefaultRmiClientSocketFactory());
    }


    // Only the VU limits come from properties; _max_real_user_capacity stays 0 here, so
    // getRealBrowserRemainingCapacity reports 0 unless a subclass sets it.
    protected void readEngineCapacityProperties(final SystemProperties props) {
        _max_user_capacity = props.getLocalEngineUserCapacity();
        _starting_user_capacity = props.getStartingLocalEngineUserCapacity();
    }


    // Default live sample period, replaced by setLiveDataConfiguration and read whenever the live
    // sampler is built.
    private int _live_sample_period = 2000;
    private VUSampler _sampler = null;
    private VUSampler _live_sampler = null;
    private final LiveSampleReceiver _live_cache = new LiveSampleReceiver();
    // Null whenever no test queue is active; start publishes a queue and waitForNextTestSamples
    // clears it after the end marker.
    private final AtomicReference<BlockingQueue<EngineSampleList>> _test_cache =
            new AtomicReference<BlockingQueue<EngineSampleList>>();
    // Replaced by a fresh group on each stop; users added afterwards join the new group.
    private VUGroup _users = new VUGroup();
    private Random _random = new Random();
    private ParameterSetProvider _param_provider = null;
    private final iSystem _system;


    // Maximum and starting VU capacity of this engine.
    protected int _max_user_capacity = 0;
    protected int _max_real_user_capacity = 0;
    protected int _starting_user_capacity = 0;
    // Starts at Long.MAX_VALUE so the first recalcMemoryBaseline call always records a baseline.
    private long _baseline_memory = Long.MAX_VALUE;
    private long _total_memory = 0;
    private long _mem_available_for_vus;

    // 70 is the smoothed CPU percentage treated as full load, 0.8 is the share of reserved heap
    // usable before the baseline is subtracted, and 1000 is the minimum bytes charged per active
    // user.
    private static final int DEFAULT_MAXIMUM_LOAD = 70;
    private static final float MEMORY_USAGE_LIMIT = .8F;
    private static final long DEFAULT_PER_USER_MEM_CONSUMPTION = 1000;

    // Volatile so getStatus and getStatusString see the latest value written by start, stop or
    // setTestConfiguration without locking.
    private volatile EngineStatus _status = EngineStatus.IDLE; //becomes running
    private PriorityClass _previous_engine_process_priority = null;

    // Fed only by getRemainingCapacity and reset by start.
    private final EngineCPUFilter _cpu_filter =
            new EngineCPUFilter(30);

    // Variables for RMI connectivity ///////////////////////////////////////
    public static String RMI_SERVER_NAME = "WPEngine";

    // Default name, also used as the engine metric set name when the constructor builds the idle
    // configuration.
    private String _strName = "local";

    private ArchivedTest _archive = null;
    private HashMap<ProfileEntryMetricSetDefinition, ArchivedBC> _bc_archives = null;
    private int _vus_to_archive = 0;

    // debug flags
    public static boolean _debug_add_user =
            DebugProperties.getDebugState(LocalPlaybackEngine.class.getSimpleName()
                    + ".add_user");
    public static boolean _debug_metrics =
            DebugProperties.getDebugState(LocalPlaybackEngine.class.getSimpleName()
                    + ".metrics");
    public static boolean _debug_extract_data =
            DebugProperties.getDebugState(LocalPlaybackEngine.class.getSimpleName()
                    + ".extractData");
    public static boolean _debug_test_stats =
            DebugProperties.getDebugState(LocalPlaybackEngine.class.getSimpleName()
                    + ".test_stats");
    public static boolean _debug_sendFile =
            DebugProperties.getDebugState(LocalPlaybackEngine.class.getSimpleName()
                    + ".sendFile");
    public static boolean _debug_dump_threads =
            DebugProperties.getDebugState(LocalPlaybackEngine.class.getSimpleName()
                    + ".dump_threads");

    private final EngineClientSocketFactory _local_client_socket_factory;

    // Creates a default client socket factory.
    protected static EngineClientSocketFactory createDefaultRmiClientSocketFactory() {
        final EngineClientSocketFactory f = new EngineClientSocketFactory();
        f.setPerformancePreferences(0, 2, 1);
        // New factories start with the default agent read timeout, which setTestConfiguration
        // restores for idle configurations.
        f.setSocketTimeout(
                SystemProperties.getInstance().getDefaultAgentReadTimeout());

        return f;
    }


    // Created and registered during class initialization from the configured RMI address, so it
    // exists before any constructor passes it to super.
    protected static final EngineServerSocketFactory LOCAL_SERVER_FACTORY =
            EngineServerSocketFactory.registerInstance(
                    SystemProperties.getInstance().
                            getEngineRMIAddress());

    static {
        LOCAL_SERVER_FACTORY.setPerformancePreferences(
                new int[]{0, 2, 1});
    }

}
