/*
 * Collects per-engine metrics for a test. userStarted and userStopped count active users, and the
 * BandwidthListener collects byte counts. Each extractSample builds a Sample from elapsed time,
 * user count, capacity, CPU, memory, status and bandwidth rates read from the engine. setChild
 * links a second EngineMetricAccumulator so user events and byte counts also reach it. Byte
 * counters are drained on every extraction, so each rate covers the interval since the previous
 * sample.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class EngineMetricAccumulator implements MetricAccumulator
{
	public EngineMetricAccumulator( EngineMetricSetDefinition set_def, LocalPlaybackEngine engine )
	{
		_set_def = set_def;
		_engine = engine;
		// -1 marks slots that have no mapping; the array is indexed by fixed slot numbers, not by
		// column positions.
		Arrays.fill( _metric_index, -1 );
		// Each assigned slot holds the column index of a predefined metric in this set definition.
		_metric_index[0] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.ELAPSED_TIME );
		_metric_index[20] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.CPU_PCT );
		_metric_index[21] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.MEMORY_PCT );
		_metric_index[22] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.ENGINE_USERS );
		_metric_index[23] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.ENGINE_TOTAL_CAP );
		_metric_index[50] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.ENGINE_STATUS );
		
		_metric_index[144] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.ENGINE_BANDWIDTH_IN );
		_metric_index[145] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.ENGINE_BANDWIDTH_OUT );
		_metric_index[143] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.CPU_STEAL_PCT );
	}
	/**
	 * Called when a new test user begins running.
	 */
	public synchronized void userStarted()
	{
		++_users;
		if ( _child != null )
			_child.userStarted();
	}
	
	/**
	 * Called when a test user is about to terminate. 
	 */
	public synchronized void userStopped()
	{
		// Keeps the count from going below zero when stops outnumber starts.
		if ( _users > 0 )
			--_users;
		if ( _child != null )
			_child.userStopped();
	}
	
	@Override
	public SampleIdWrapper extractSample( long test_elapsed_time )
	{
		// compute bandwidth.
		double elapsed_seconds = Math.max( (test_elapsed_time - _last_sample_time) / 1000.0, 0.001 );
		
		Sample sample = new Sample( _set_def.getNumberDefinitions() );
		
		sample.setOptionalMetric( _metric_index[0], test_elapsed_time );
		// Reads the volatile count once so the user and total capacity metrics use the same value.
		int users = _users;
		sample.setOptionalMetric( _metric_index[22], users );
		// Total capacity is the engine's remaining capacity plus the users now running.
		sample.setOptionalMetric( _metric_index[23], _engine.getRemainingCapacity() + users );
		
		int value = _engine.getPercentageLoad();
		// A negative reading from the engine is skipped, leaving that metric unset in the sample.
		if ( value >= 0 )
			sample.setOptionalMetric( _metric_index[20], value );
		
		value = _engine.getCpuSteal();
		if ( value >= 0 )
			sample.setOptionalMetric( _metric_index[143], value );
		
		sample.setOptionalMetric( _metric_index[21], _engine.getMemoryPercentage() );
		sample.setOptionalMetric( _metric_index[50], _engine.getStatus() );
		
		// getAndSet(0) takes and clears the count in one step, so bytes arriving during extraction
		// fall into the next interval.
		sample.setOptionalMetric( _metric_index[144], Math.round( _bytes_received.getAndSet( 0 ) / elapsed_seconds ) );
		sample.setOptionalMetric( _metric_index[145], Math.round( _bytes_written.getAndSet( 0 ) / elapsed_seconds ) );
		
		// Becomes the start of the next bandwidth interval.
		_last_sample_time = test_elapsed_time;
		
		return new SampleIdWrapper( sample, _set_def.getSetId() );
	}

	/**
	 * Intervals are measured from _last_sample_time, which starts at zero, so no start time is
	 * kept.
	 */
	@Override
	public void setTestStartTime( long start_time )
	{
		// nothing to do.
	}
	
	@Override
	public MetricAccumulator getChild()
	{
		return _child;
	}

	@Override
	public synchronized void setChild( MetricAccumulator child )
	{
		// Only an engine accumulator is accepted, since its user count and bandwidth listener are
		// linked directly.
		if ( child != null && ! (child instanceof EngineMetricAccumulator) )
			throw new IllegalArgumentException( "child must be instanceof EngineMetricsAccumulator, not a " + child.getClass().getName() );
		_child = (EngineMetricAccumulator) child;
		if ( _child != null )
		{
			// The child starts from the parent's current count so later starts and stops keep both
			// in step.
			_child._users = _users;
			// Chains the listeners so bytes seen by this accumulator are also counted by the
			// child.
			_bandwidth.setChild( _child.getBandwidthListener() );
		}
		else
			_bandwidth.setChild( null );
	}
	
	/**
	 * Adds the same nine predefined metrics that the constructor looks up for its slots.
	 */
	public static void initializePreferredDefinitions( EngineMetricSetDefinition set_def )
	{
		set_def.addDefinition( PredefinedMetricDefinition.ELAPSED_TIME );
		set_def.addDefinition( PredefinedMetricDefinition.ENGINE_STATUS );
		set_def.addDefinition( PredefinedMetricDefinition.ENGINE_USERS );
		set_def.addDefinition( PredefinedMetricDefinition.ENGINE_TOTAL_CAP );
		set_def.addDefinition( PredefinedMetricDefinition.CPU_PCT );
		set_def.addDefinition( PredefinedMetricDefinition.MEMORY_PCT );
		set_def.addDefinition( PredefinedMetricDefinition.ENGINE_BANDWIDTH_IN );
		set_def.addDefinition( PredefinedMetricDefinition.ENGINE_BANDWIDTH_OUT );
		set_def.addDefinition( PredefinedMetricDefinition.CPU_STEAL_PCT );
	}

	public LocalPlaybackEngine getEngine()
	{
		return _engine;
	}

	public EngineMetricSetDefinition getSetDefinition()
	{
		return _set_def;
	}

	public BandwidthListener getBandwidthListener()
	{
		return _bandwidth;
	}
	
	private final AtomicLong _bytes_received = new AtomicLong( 0 );
	private final AtomicLong _bytes_written = new AtomicLong( 0 );
	private long _last_sample_time= 0;
	
	/**
	 * Size 152 covers the highest slot used, 145.
	 */
	private int[] _metric_index = new int[ 152 ];
	private LocalPlaybackEngine _engine;
	private EngineMetricSetDefinition _set_def;
	private EngineMetricAccumulator _child = null;
	private volatile int _users;
	/**
	 * The listener adds into this accumulator's own counters, which extractSample drains.
	 */
	private final BandwidthListener _bandwidth = new BandwidthListener( _bytes_received, _bytes_written );
}
