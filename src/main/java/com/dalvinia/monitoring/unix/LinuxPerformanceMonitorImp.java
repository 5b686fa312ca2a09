package com.dalvinia.monitoring.unix;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.monitoring.CounterUpdateEvent;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementing class of the interface {@link SystemPerformanceMonitorImp} for obtaining performance data from a host system running
 * Linux.  Implementing objects encapsulating access to data from <code>/proc</code> files routing counter values through the component
 * monitors and out to clients.
 *
 */
public final class LinuxPerformanceMonitorImp extends SystemPerformanceMonitorImp
{
    /** Constructs an implementation assigned to the identified ThreadGroup.
     * @param parsers the instance that will maintain the structure of the data used to process the interesting values from a raw buffer.
     * The container must be prepared to work independently of the instance of this class.
     * @param threads the thread group where the class will initialize the action thread executor
     * @param cache shared data for content reading
     */
    LinuxPerformanceMonitorImp(CounterParserNode<LinuxStatSource> parsers, ThreadGroup threads, IoDecoderCache cache) {
        super("Linux Performance Data Collector ", COUNTERS, threads);
        // Non-short-circuit |: either null argument throws.
        if (parsers == null | cache == null)
            throw new NullPointerException();
        _sources = parsers;
        _io_cache = cache;
    }

    /** {@inheritDoc} */
    @Override
    protected void submitPerformanceDataEvent(CounterUpdateEvent event) {
        // Only stored here. performUpdate fires it after the counter lock is released.
        _event = event;
    }

    /** OK to require background activity only when not in test mode.
     * {@inheritDoc} */
    @Override
    protected boolean requiresBackgroundOperation() {
        // Test mode collects fresh data on every request, so no background work is needed.
        return super.requiresBackgroundOperation() & ! _test_mode;
    }

    /** Activates the raw counters required by a converter counter before preparing it. */
    @Override
    protected void prepareCounter(DataCounter ctr) throws PerformanceMonitorException {
        if (ctr instanceof LinuxDataCounterConverter) {
            final LinuxDataCounterConverter ldcc = (LinuxDataCounterConverter) ctr;
            // activateCounters removes every counter a source can provide. Whatever remains cannot
            // be supplied.
            final Set<LinuxRawCounter> required = EnumSet.noneOf(LinuxRawCounter.class);
            ldcc.addRequiredCounters(required);
            _sources.activateCounters(required);
            if (!required.isEmpty()) {
                // Activation may already have changed the slot layout, so buffers and indexes are
                // rebuilt before failing.
                handleCounterListUpdate();
                throw new PerformanceMonitorException("Counter "+ ctr._counterid + " requires unactivated types " + required);
            }
        }
        super.prepareCounter(ctr);
    }

    /** Updates the counter values before the base class copies the value fields to the buffer. */
    @Override
    public void collectDataIntoBuffer() {
        // Serializes collection on the cache, which every monitor built with the same cache
        // shares.
        synchronized (_io_cache) {	// need to make sure that the activate has not occurred and the element containers have been disrupted
            if (! collectRawData())
                return;
            // The first sample only seeds _previous_values. Nothing is published, because
            // differences need two readings.
            if (_previous_values != null)
                super.collectDataIntoBuffer();
            else
                _previous_values = LongBuffer.allocate(_fresh_values.remaining());

            saveCurrentFreshValues();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void close() throws PerformanceMonitorException {
        _data_collector.stop();
        super.close();
    }

    /** Collects new data and fires any pending update event outside of the counter lock. */
    @Override
    public final void performUpdate() {
        // The event is taken under the counter lock and fired outside it, so listeners never run
        // while the lock is held.
        CounterUpdateEvent event;
        synchronized (getCounterLock()) {
            collectDataIntoBuffer();
            event = _event;
            _event = null;
        }
        if (event != null)
            event.fire();
    }

    private boolean collectRawData() {
        // Sized once per layout. handleCounterListUpdate nulls it to force a resize.
        if (_fresh_values == null)
            _fresh_values = LongBuffer.allocate(_sources.numberOfActiveCounters());
        // if the time stamp is stale, or test mode forcing us to get fresh data,
        else {
            // Reuses the last reading while its NanoTime slot is younger than the stale delay (20
            // ms by default). The limit check rejects a buffer left at limit 0 by a failed read.
            if (! _test_mode && _nanotime_index >= 0 && _fresh_values.limit() > _nanotime_index && System.nanoTime() - _fresh_values.get(_nanotime_index) < _stale_value_delay_ns)
                return true;
            _fresh_values.clear();
        }
        // Every slot is zeroed so accumulating parsers start from 0, and slots no parser writes
        // read as 0.
        while (_fresh_values.hasRemaining())
            _fresh_values.put(0L);
        _fresh_values.rewind();
        for (LinuxStatSource source : _sources._elements)
            try {
                source.storeCounterValues(_fresh_values);
            } catch (PerformanceMonitorException pme) {
                submitCounterFailureEvent(pme);
                // Limit 0 marks the reading unusable, so the freshness check cannot accept it next
                // time.
                _fresh_values.limit(0);
                return false;
            }
        _fresh_values.flip();
        if (DEBUG_RAW_COUNTER_COLLECT)
            Debug.log.out("LinuxPerformanceMonitor: raw counter values="+_fresh_values);
        return true;
    }

    private void saveCurrentFreshValues() {
        // Copies the fresh values into _previous_values and makes both readable from 0. The put
        // leaves _fresh_values at its limit, so flipping it restores the full range.
        _previous_values.put(_fresh_values).flip();
        _fresh_values.flip();
    }

    /** Retrieves the last discovered value from a raw counter value's recordings.
     * If the counter is active, the _previous_values array is being used to hold a persistent copy of the most recent reading of the values
     * for each counter so we can do arithmetic with current and historical views.
     * @param lrc the counter to return' value for
     * @return the value of the raw value in the last sampling
     */
    public Long getLastValueFromRawCounter(LinuxRawCounter lrc) {
        synchronized (getCounterLock()) {
            if (_previous_values == null)
                return null;
            final int index = _sources.activeIndexOfCounter(lrc);
            // Null before the first completed sample, or when the counter has no active slot.
            return (index < 0) ? null :  _previous_values.get(index);
        }
    }

    /** Returns the perceived value from a specified counter index in the current, active set of counters.
     * This includes the application of difference and maximum value when they are relevant.
     * @param index the active element offset of the counter to query for a value.  The specific offset is pre-determined by
     * the order of the elements configured as active.
     * @return the value of the counter corresponding to the supplied index, adjusted for difference and max value.
     */
    long getValueFromCounter(int index) {
        // The index must come from the current layout, and _previous_values must already be
        // allocated; collectDataIntoBuffer ensures this before calling the base collection.
        long value = _fresh_values.get(index);
        final CounterBehavior behavior = _behavior_list.get(index);
        if (behavior.useDifference()) {
            // A negative difference means the counter wrapped. Masking to its width recovers the
            // forward distance. Without differencing, a raw value is returned unchanged, even if
            // negative.
            value -= _previous_values.get(index);
            if (value < 0L)
                value &= behavior.getMaxValueMask();
        }
        return value;
    }

    /** Cause the object instance to operate in test mode or normal mode depending on the provided parameter.
     * In test mode fresh data is collected on every request and no background operation is required.
     * @param testmode set true to enable test mode */
    public void setTestMode(boolean testmode) {
        synchronized (getCounterLock()) {
            if (testmode == _test_mode)
                return;
            _test_mode = testmode;
            // Rebuilding the layout means the first sample after a switch only seeds history
            // again.
            handleCounterListUpdate();
        }
    }

    private void activateRequiredParsers() {
        // NanoTime is always required because the staleness check reads its slot.
        final Set<LinuxRawCounter> required_counters = EnumSet.of(LinuxRawCounter.NanoTime);
        for (DataCounter ctr : _counters)
            if (ctr instanceof LinuxDataCounterConverter)
                ((LinuxDataCounterConverter)ctr).addRequiredCounters(required_counters);
        _sources.activateCounters(required_counters);
    }

    /** {@inheritDoc} */
    @Override
    protected int refreshDependantCounterConfiguration() {
        activateRequiredParsers();
        return super.refreshDependantCounterConfiguration();
    }

    /** {@inheritDoc} */
    @Override
    protected void handleCounterListUpdate() {
        // Dropping both buffers makes the next collection resize to the new layout and reseed
        // history. The index and behavior list below are computed after the base update returns.
        _fresh_values  = null;
        _previous_values = null;
        super.handleCounterListUpdate();
        _nanotime_index = _sources.activeIndexOfCounter(LinuxRawCounter.NanoTime);
        // Parallel to the value buffers: entry i describes slot i.
        _behavior_list = new ArrayList<CounterBehavior>(_sources.numberOfActiveCounters());
        _sources.flattenActiveBehaviorsInto(_behavior_list);
    }

    /** Access for implementing classes to obtain a reference to the coordinate the I/O data buffers.
     * @return the single instance cache of running data buffers
     */
    IoDecoderCache getIoDecoderCache() { return _io_cache; }

    /** Access to the thread group of the monitor's data collector. */
    ThreadGroup getThreadGroup() { return _data_collector.getThreadFactory().getThreadGroup(); }

    /** Copies runtime specific parameters from the reference instance to this objects state.
     * @param imp the instance that has preferred runtime values for the object
     */
    void copyStateParametersFrom(LinuxPerformanceMonitorImp imp) {
        setTestMode(imp._test_mode);
        _stale_value_delay_ns = imp._stale_value_delay_ns;
        // Assigned after setTestMode, which may null the buffers, so the other monitor's buffer
        // object is shared, not copied.
        _fresh_values = imp._fresh_values;
    }

    /** Changes the delay before counter value are treated as stale when a new value is requested.
     * Defaults to 20 milliseconds.  This value allows a user to have faster response of counters in
     * the monitored system to changes in work load.
     */
    public void setCounterStaleAfter(long time, TimeUnit unit) {
        synchronized (getCounterLock()) {
            _stale_value_delay_ns = unit.toNanos(time);
        }
    }

    /** Activates every raw counter that is not in the omitted set and reports whether any of them could not be
     * provided while not being optional.
     * @param omit the counters that are not probed
     * @param optional the set of counters that may be missing
     * @return true if a counter that is not optional could not be activated, false otherwise
     */
    boolean isMissingCounters(EnumSet<LinuxRawCounter> omit, Set<LinuxRawCounter> optional) {
        // Starts with every counter not omitted. Activation removes those some source provides,
        // leaving only the missing ones.
        final EnumSet<LinuxRawCounter> missing = EnumSet.complementOf(omit);
        _sources.activateCounters(missing);
        final boolean result = ! optional.containsAll(missing);
        if (result)
            Debug.log.out(TextFactory.getText("LinuxPerformanceMonitor.no_counters", new Object[]{missing}));
        return result;
    }

    private LongBuffer _fresh_values = null;
    private LongBuffer _previous_values = null;
    private List<CounterBehavior> _behavior_list = null;
    private int _nanotime_index = -1;
    private long _stale_value_delay_ns = TimeUnit.MILLISECONDS.toNanos(20);
    CounterUpdateEvent _event = null;
    private boolean _test_mode = false;
    final CounterParserNode<LinuxStatSource> _sources;
    private final IoDecoderCache _io_cache;

    /** The distributed identifier source passed to the base monitor. */
    private final static AtomicInteger COUNTERS = new AtomicInteger();
    public static boolean DEBUG_RAW_COUNTER_COLLECT = DebugProperties.getDebugState("LinuxPerformanceMonitor.collectRawCounters");
}
