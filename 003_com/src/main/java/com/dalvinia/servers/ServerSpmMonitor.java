/*
 * Connects a server monitor to an ISystemPerformanceMonitor. While collection is resumed, a
 * SampleReceiver turns each collection callback into a Sample tagged with the expected set ID and
 * passes it to receivedSample. When the monitor reports that its sample definition has changed,
 * the receiver reloads the metric definitions from the active counters and switches to the new set
 * ID. The latest accepted sample is kept; saveLastSample copies it, stamps it with the elapsed
 * time and schedules a deep save into the matching metric set. The last sample and the definition
 * changes are handled under the model modification lock so they stay in step.
 */
package com.dalvinia.servers;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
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

abstract class ServerSpmMonitor<M extends ISystemPerformanceMonitor>
        extends ServerMonitor {

    protected final M _performance_monitor;

    protected ServerSpmMonitor(ServerMonitorConfiguration config, M monitor) {
        super(config);
        if (null == monitor) throw new IllegalArgumentException();
        _performance_monitor = monitor;
    }

    protected abstract void closePerformanceMonitor() throws PerformanceMonitorException;

    @Override
    protected int disable() {
        pauseSampleCollection(null);
        try {
            closePerformanceMonitor();
        } catch (PerformanceMonitorException e) {
            Debug.log.out("ServerMonitor - unable to close performance monitor", e);
        }
        return super.disable();
    }

    /**
     * loadActiveCounters fills the list and returns the set ID, and the definitions are built in
     * the same counter order.
     */
    protected void reloadDefinitions(LiveMetricService new_config) {
        List<CounterDescriptor> active_counters = new ArrayList<CounterDescriptor>();
        int next_set_id = -1;
        if (null != _performance_monitor)
            next_set_id = _performance_monitor.loadActiveCounters(active_counters);

        List<MetricDefinition> last_definitions = new ArrayList<MetricDefinition>(
                active_counters.size());
        for (CounterDescriptor descriptor : active_counters)
            last_definitions.add(descriptor.getMetricDefinition());
        updateMetricDefinitions(new_config, last_definitions, next_set_id);
    }

    @Override
    protected void updateMetricDefinitions(LiveMetricService new_config) {
        // Only a ConfigurableLiveService resets the clock here; under other services startTest
        // resets it.
        if (new_config instanceof ConfigurableLiveService)
            resetElapsedTimeClockTo(new_config);
        reloadDefinitions(new_config);
    }

    @Override
    protected boolean updateMetricDefinitions(LiveMetricService new_config,
            List<MetricDefinition> new_definitions, int new_set_id) {
        boolean rtn;
        // we need the _last_sample in step with the latest definitions
        synchronized (getModelModificationLock()) {
            // Clearing the last sample stops a sample with the old layout from being saved against
            // the new definitions.
            rtn = super.updateMetricDefinitions(new_config, new_definitions, new_set_id);
            if (rtn)
                _last_sample = null;
        }
        return rtn;
    }

    @Override
    protected void prepareForTest(ServerTestManager manager) {
        super.prepareForTest(manager);
        // The test manager must have its SPM collector ready before this monitor collects for the
        // test.
        manager.ensureSpmTestCollectorPrepared();
    }

    @Override
    protected void pauseSampleCollection(MonitorPauseController caller) {
        // Calling this again while paused does nothing, and the caller argument is not used.
        if (null == _listener)
            return;
        _performance_monitor.removeDataCollectionListener(_listener);
        _listener = null;
    }

    @Override
    protected void resumeSampleCollection() {
        // Calling this again while running does nothing; the new receiver starts from the current
        // expected set ID.
        if (null != _listener)
            return;
        _listener = new SampleReceiver();
        _performance_monitor.addDataCollectionListener(_listener);
    }

    @Override
    protected void startTest() {
        resetElapsedTimeClockTo(_manager.getActiveService());
    }

    @Override
    protected void stopTest() {
    }

    /**
     * The delay is the test start time minus now, so a start 5000 ms ahead gives 5000 ms. An
     * already started test gives a negative delay. The monitor's result and the set ID are then
     * passed to elapsedTimeBaseReset.
     */
    private void resetElapsedTimeClockTo(LiveMetricService config) {
        int elapsed_set_id = getExpectedSampleId();
        elapsedTimeBaseReset(elapsed_set_id,
                _performance_monitor.resetCountersToStartIn(elapsed_set_id,
                        new Duration(
                                config.getTest().getStartTime()
                                - System.currentTimeMillis(),
                                Duration.Unit.MILLISECONDS)));
    }

    @Override
    protected boolean receivedSample(Sample sample, int sample_set_id) {
        boolean rtn;
        // have to raise the flag atomically with the sample synching
        synchronized (getModelModificationLock()) {
            // Only samples the base class accepts become the last sample.
            rtn = super.receivedSample(sample, sample_set_id);
            if (rtn)
                _last_sample = sample;
        }
        return rtn;
    }

    @Override
    protected void saveLastSample(Long last_elapsed_time) {
        Sample to_save;
        MetricSet metric_set;
        synchronized (getModelModificationLock()) {
            if (null == _last_sample)
                return;
            // Clearing _last_sample means each sample is saved at most once. The copy gets the
            // elapsed time only if the definitions contain an elapsed-time metric, that is when
            // the index is 0 or more.
            to_save = _last_sample.shallowCopy();
            _last_sample = null;
            ServerMetricDefinition config = getCurrentDefinitions();
            int elapsed_index = config
                    .findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            if (elapsed_index >= 0)
                to_save.setMetric(elapsed_index, last_elapsed_time);
            // reset this each from within the lock to avoid skew
            metric_set = _manager.getActiveService().getTest()
                    .getMetricSetMap().getSet(config.getSetId());
        }
        // The save is scheduled after the lock is released.
        SampleSaveEvent event = new SampleSaveEvent(
                SaveSchedulingPriority.DEEP_SAVE, to_save, metric_set);
        MetricStorageService.schedule(event);
    }

    private Sample _last_sample = null;
    private DataCollectionListener _listener = null;

    private class SampleReceiver
            implements DataCollectionListener {

        SampleReceiver() {
            _expected_sample_id = getExpectedSampleId();
        }

        public void performanceDataCollected(ISystemPerformanceMonitor monitor) {
            try {
                Sample sample = monitor.createSample(_expected_sample_id);
                receivedSample(sample, _expected_sample_id);
            } catch (SampleDefinitionChangedException error) {
                // The sample from this callback is dropped. The definitions are reloaded only if
                // nobody has moved the expected ID yet; otherwise the receiver just takes the
                // newer ID.
                int definitions_set_id = getExpectedSampleId();
                if (_expected_sample_id == definitions_set_id) {
                    reloadDefinitions(_manager.getActiveService());
                    definitions_set_id =
                            getExpectedSampleId();
                }
                _expected_sample_id = definitions_set_id;
            }
        }

        private int _expected_sample_id;

        public void performanceDataCollectionFailed(ISystemPerformanceMonitor monitor,
                PerformanceMonitorException error) {
            // Collection failures are recorded through setLastError rather than thrown back to the
            // monitor.
            setLastError(error);
        }
    }
}
