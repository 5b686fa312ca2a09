/*
 * Collects one engine-wide sample on each call to extractSample. Users are counted through
 * userStarted/userStopped, and byte counts arrive through the BandwidthListener. CPU, memory,
 * disk, status and capacity are read from the LocalPlaybackEngine. The constructor maps each
 * predefined metric to its column in the set definition. initializePreferredDefinitions adds the
 * eleven metrics that the constructor looks up. setChild chains a second accumulator, which then
 * receives the same user events and byte counts and keeps its own sampling period.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class EngineMetricAccumulator implements MetricAccumulator {

    public EngineMetricAccumulator(EngineMetricSetDefinition set_def,
            LocalPlaybackEngine engine) {
        _set_def = set_def;
        _engine = engine;
        // Slots that are not assigned below stay -1.
        Arrays.fill(_metric_index, -1);
        // _metric_index is indexed by the id of each predefined metric
        _metric_index[0] = _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        _metric_index[20] = _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT);
        _metric_index[155] = _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.VM_MEMORY_PCT);
        _metric_index[21] = _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT);
        _metric_index[33] = _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME);
        _metric_index[22] = _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.ENGINE_USERS);
        _metric_index[23] = _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.ENGINE_TOTAL_CAP);
        _metric_index[50] = _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.ENGINE_STATUS);
        _metric_index[144] = _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.ENGINE_BANDWIDTH_IN);
        _metric_index[145] = _set_def
                .findDefinitionIndex(PredefinedMetricDefinition.ENGINE_BANDWIDTH_OUT);
        _metric_index[143] = _set_def
        	.findDefinitionIndex(PredefinedMetricDefinition.CPU_STEAL_PCT);
    }

    //
    // User accumulation from VUs
    //
    public synchronized void userStarted() {
        // Each event is forwarded to the child as well, so a live child keeps the same count as
        // this accumulator.
        ++_users;
        if (_child != null) {
            _child.userStarted();
        }
    }

    public synchronized void userStopped() {
        // Stops at zero, but the child is still told. A child copied at zero therefore receives
        // the same call.
        if (_users > 0) {
            --_users;
        }
        if (_child != null) {
            _child.userStopped();
        }
    }

    //
    // MetricAccumulator interface.
    //
    @Override
    public SampleIdWrapper extractSample(long time) {
        // This is the seconds since the previous extract, with a floor of one millisecond so the
        // bandwidth rates below never divide by zero. For example, time 5000 and last 3000 give
        // 2.0 s, so 4000 bytes becomes 2000 per second. On the first call the last time is 0, so
        // the whole elapsed time is used.
        double period_secs = Math.max((time - _last_sample_time) / 1000.0,
                0.001);
        ISample sample = new Sample(_set_def.getNumberDefinitions());
        sample.setOptionalMetric(_metric_index[0], time);
        // The volatile count is read once so that the user and capacity metrics agree.
        int users = _users;
        sample.setOptionalMetric(
                _metric_index[22],
                users);
        // Total capacity is the remaining capacity plus the users already running. For example, 80
        // remaining and 20 users gives 100.
        sample.setOptionalMetric(
                _metric_index[23], _engine.getRemainingCapacity() + users);
        int load = _engine.getPercentageLoad();
        // A negative load is left out of the sample rather than recorded.
        if (load >= 0) {
            sample.setOptionalMetric(
                    _metric_index[20],
                    load);
        }
        int steal = _engine.getCpuSteal();
        if (steal >=0) {
        	sample.setOptionalMetric(
        			_metric_index[143],
        			steal);
        }
        sample.setOptionalMetric(_metric_index[155], LocalPlaybackEngine.getMemoryPercentage());
        sample.setOptionalMetric(
                _metric_index[21],
                _engine.getOsMemoryUtilization());
        Integer disk_usage = _engine.getDiskUtilization();
        // When the disk figure is null, that metric is omitted from this sample.
        if (disk_usage != null) {
            sample.setOptionalMetric(
                    _metric_index[33], disk_usage);
        }
        sample.setOptionalMetric(
                _metric_index[50],
                _engine.getStatus());
        // getAndSet(0) empties the counter, so each sample reports only the bytes since the
        // previous extract.
        sample.setOptionalMetric(
        		_metric_index[144],
        		Math.round(_bytes_received.getAndSet(0L) / period_secs));
        sample.setOptionalMetric(
        		_metric_index[145],
        		Math.round(_bytes_written.getAndSet(0L) / period_secs));
        _last_sample_time = time;
        return new SampleIdWrapper(sample, _set_def.getSetId());
    }

    @Override
    public MetricAccumulator getChild() {
        return _child;
    }

    @Override
    public synchronized void setChild(MetricAccumulator child) {
        // Only another EngineMetricAccumulator or null is accepted, because the user count and the
        // bandwidth listener are handed over directly.
        if (child != null && !(child instanceof EngineMetricAccumulator)) {
            throw new IllegalArgumentException(
                    "child must be instanceof EngineMetricsAccumulator, not a "
                            + child.getClass().getName());
        }
        _child = (EngineMetricAccumulator) child;
        if (_child != null) {
            // The child starts from this accumulator's current user count. From then on it follows
            // the forwarded userStarted and userStopped calls.
            _child._users = _users; // copy state
            
            // This links the listeners so that every byte reported here is also added to the
            // child's counters. Passing null breaks the link.
            _bandwidth.setChild(_child.getBandwidthListener());
        }
        else
            _bandwidth.setChild(null);
    }

    @Override
    public void setTestStartTime(long time) {
        // no-op
    }

    public static void initializePreferredDefinitions(
            EngineMetricSetDefinition def) {
        def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
        def.addDefinition(PredefinedMetricDefinition.ENGINE_STATUS);
        def.addDefinition(PredefinedMetricDefinition.ENGINE_USERS);
        def.addDefinition(PredefinedMetricDefinition.ENGINE_TOTAL_CAP);
        def.addDefinition(PredefinedMetricDefinition.CPU_PCT);
        def.addDefinition(PredefinedMetricDefinition.VM_MEMORY_PCT);
        def.addDefinition(PredefinedMetricDefinition.MEMORY_PCT);
        def.addDefinition(PredefinedMetricDefinition.DISK_PCT_IOTIME);
        def.addDefinition(PredefinedMetricDefinition.ENGINE_BANDWIDTH_IN);
        def.addDefinition(PredefinedMetricDefinition.ENGINE_BANDWIDTH_OUT);
        
        def.addDefinition(PredefinedMetricDefinition.CPU_STEAL_PCT);
    }

    public LocalPlaybackEngine getEngine() {
        return _engine;
    }

    public EngineMetricSetDefinition getSetDefinition() {
        return _set_def;
    }

    public BandwidthListener getBandwidthListener() {
    	return _bandwidth;
    }
    
    //
    // private variables / utility methods
    //
    private final AtomicLong _bytes_received = new AtomicLong(0L);
    private final AtomicLong _bytes_written = new AtomicLong(0L);
    private long _last_sample_time = 0;
    private int[] _metric_index = new int[156];
    private LocalPlaybackEngine _engine;
    private EngineMetricSetDefinition _set_def;
    private EngineMetricAccumulator _child = null;
    private volatile int _users;
    /**
     * Declared after the two counters so they already exist when it is built. If it were moved
     * above them it would receive nulls, and BandwidthListener throws NullPointerException on
     * null.
     */
    private final BandwidthListener _bandwidth = new BandwidthListener(_bytes_received, _bytes_written);
}
