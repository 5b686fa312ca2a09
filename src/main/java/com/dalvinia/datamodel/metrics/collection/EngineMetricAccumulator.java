package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A MetricAccumulator implementation for collecting samples
 * during a test about an Engine.
 * This is never updated in real time, but its value is queried
 * once per sampling period. The best way to think about it
 * is that an Engine 'samples itself' and this accumulator
 * corrals those samples together for each sampling period.
 *
 */
public class EngineMetricAccumulator implements MetricAccumulator {
	/**
	 * Construct a metric accumulator for collecting samples
	 * describing the status of the indcated engine.
	 * Note that samples describing the engine contain
	 * data not only for the Engine itself, from the system
	 * perspective, but also for the underlying JVM hosting
	 * the Engine implementation.
	 *
	 * @param set_def The metric definitions defining which metrics
	 * to monitor and how to describe them within a sample.
	 * @param engine The Engine to be monitored.
	 */
	public EngineMetricAccumulator(EngineMetricSetDefinition set_def,LocalPlaybackEngine engine) {
		_set_def = set_def;
		_engine = engine;

		// Every slot starts at -1 so that metric ids not looked up below never read as column 0,
		// which is a real column.
		Arrays.fill(_metric_index,-1);

		// Set up an easy-to-access index of information about the engine metrics,
		// keyed by predefined metric id
		_metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME] =
		  _set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);

		_metric_index[PredefinedMetricDefinition.TYPE_CPU_PCT] =
		  _set_def.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT);

		_metric_index[PredefinedMetricDefinition.TYPE_VM_MEMORY_PCT] =
		  _set_def.findDefinitionIndex(PredefinedMetricDefinition.VM_MEMORY_PCT);

		_metric_index[PredefinedMetricDefinition.TYPE_MEMORY_PCT] =
		  _set_def.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT);

		_metric_index[PredefinedMetricDefinition.TYPE_DISK_PCT_IOTIME] =
		  _set_def.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME);

		_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_USERS] =
		  _set_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_USERS);

		_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_TOTAL_CAP] =
		  _set_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_TOTAL_CAP);

		_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_STATUS] =
		  _set_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_STATUS);

		_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_INCOMING_BANDWIDTH] =
		  _set_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_BANDWIDTH_IN);

		_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_OUTGOING_BANDWIDTH] =
		  _set_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_BANDWIDTH_OUT);

		_metric_index[PredefinedMetricDefinition.TYPE_CPU_STEAL_PCT] =
			_set_def.findDefinitionIndex(PredefinedMetricDefinition.CPU_STEAL_PCT);
	}

	/**
	 * After this is called, each call to {@link #extractSample}
	 * will count the current vuser load appropriately.
	 */
	public synchronized void userStarted() {
		// The child gets the same call so a live accumulator reports the same user load as this
		// one.
		_users++;

		if ( _child != null )
			_child.userStarted();
	}

	/**
	 * Inform the accumulator that one fewer Vuser is in operation
	 * at the Engine described by this accumulator.
	 */
	public synchronized void userStopped() {
		// The count never drops below zero, so an unmatched stop is ignored.
		if ( _users > 0 )
			_users--;

		if ( _child != null )
			_child.userStopped();
	}

	/**
	 * Return the measurements collected up until the specified
	 * sample time. The measurements are obtained by asking the
	 * engine for the most recent values for its statistics.
	 * @param time The sample time indicating the time of day.
	 * @return A sample corresponding to the current Engine measurements.
	 */
	public SampleIdWrapper extractSample(long time) {
		// Seconds since the previous sample, floored at 1 ms so the rate divisions below never
		// divide by zero or by a negative span. For example, samples 2500 ms apart give 2.5. On
		// the first call _last_sample_time is 0, so the period runs from 0 to time.
		double period_secs = Math.max(((double)(time - _last_sample_time))/1000.0, 0.001);

		ISample sample = new Sample(_set_def.getNumberDefinitions());
		sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME],time);
		int users = _users;
		sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_USERS],users);
		// Count the users associated with each engine as part of its occupied capacity.
		sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_TOTAL_CAP],_engine.getRemainingCapacity() + users);

		// A negative load is not recorded, so the CPU column stays unset for this sample.
		int load = _engine.getPercentageLoad();
		if ( load >= 0 )
			sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_CPU_PCT],load);

		// Same rule as the load: a negative steal value leaves its column unset.
		int steal = _engine.getCpuSteal();
		if (steal >= 0)
			sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_CPU_STEAL_PCT], steal);

		// The heap of this JVM, so every engine accumulator in it reports the same value.
		sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_VM_MEMORY_PCT],_engine.getMemoryPercentage());
		sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_MEMORY_PCT],_engine.getOsMemoryUtilization());
		// A null disk reading leaves the disk column unset.
		Integer disk_usage = _engine.getDiskUtilization();
		if ( disk_usage != null )
			sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_DISK_PCT_IOTIME],disk_usage);
		sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_STATUS],_engine.getStatus());

		// getAndSet reads and clears the counter in one atomic step, so bytes added by the
		// listener after the read are kept for the next period. For example, 5000 bytes over 2.5 s
		// gives 2000 per second.
		long rx_bytes = _bytes_received.getAndSet(0);
		sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_INCOMING_BANDWIDTH],Math.round(rx_bytes/period_secs));
		long tx_bytes = _bytes_written.getAndSet(0);
		sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_OUTGOING_BANDWIDTH],Math.round(tx_bytes/period_secs));

		// This is set only after both rates are computed, so the next period starts at this
		// sample.
		_last_sample_time = time;
		return new SampleIdWrapper(sample,_set_def.getSetId());
	}

	public MetricAccumulator getChild() {
		return _child;
	}

	public synchronized void setChild(MetricAccumulator child) {
		// Only another engine accumulator, or null, is accepted as a child.
		if ( child != null && !(child instanceof EngineMetricAccumulator) ) {
			throw new IllegalArgumentException("child must be instanceof EngineMetricsAccumulator, not a " + child.getClass().getName());
		}

		// Null detaches the child, and user starts and stops then stop being forwarded.
		_child = (EngineMetricAccumulator)child;
		if ( _child != null ) {
			// copy the user state
			_child._users = _users;
			// the child should pick up where we left off with the bandwidth measurements
			_bandwidth.setChild(_child.getBandwidthListener());
		}
		else
			_bandwidth.setChild(null);
	}

	public void setTestStartTime(long time) {
		return;
	}

	/**
	 * Registers every metric that extractSample can fill, so a set built with this method has a
	 * column for each.
	 */
	public static void initializePreferredDefinitions(EngineMetricSetDefinition def) {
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

	/**
	 * The Engine instance being observed.
	 * @return the _engine
	 */
	public LocalPlaybackEngine getEngine() {
		return _engine;
	}

	/**
	 * The EngineMetricSetDefinition describing which metrics are being collected
	 * by this accumulator.
	 * @return the _set_def
	 */
	public EngineMetricSetDefinition getSetDefinition() {
		return _set_def;
	}

	/** @return A BandwidthListener that can be attached to a Channel
	 * running inside the engine described by this EngineMetricAccumulator
	 * so that it can record bytes running through the engine.
	 */
	public BandwidthListener getBandwidthListener() {
		return _bandwidth;
	}

	// The number of bytes captured from the network as a whole,
	// reset to 0 each sample period.
	private final AtomicLong _bytes_received = new AtomicLong(0);
	/**
	 * Bytes written, with the same reset-per-sample rule as _bytes_received.
	 */
	private final AtomicLong _bytes_written = new AtomicLong(0);

	// The most recent sample time
	private long _last_sample_time = 0;

	// Indexed by predefined metric id, holds the column of that metric
	// in a sample of this set.
	// The contents of this array get initialized to -1, which is an invalid index.
	private int[ ] _metric_index = new int[159];
	private LocalPlaybackEngine _engine;
	private EngineMetricSetDefinition _set_def;
	private volatile int _users;

	// One job is to report samples to the _child accumulator
	private EngineMetricAccumulator _child = null;

	// Keep track of how much data is transferred through this engine
	private final BandwidthListener _bandwidth = new BandwidthListener(_bytes_received,_bytes_written);
}
