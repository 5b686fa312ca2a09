package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.dalvinia.util.SparseArrayList;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Interthread linkage between a VUMetricsAccumulator for an engine test and an
 * engine client, that is responsible for forwarding real time updates of live
 * test progress to a remote client. This class installs live accumulators as
 * children of the accumulators in a VUMetricsAccumulator so it can forward
 * sample data from metrics that are being monitored by a remote client.
 */
public class LiveMetricsAccumulator extends CompositeAccumulator
{
	/**
	 * Construct a LiveMetricsAccumulator.
	 * 
	 * @param test_accumulator The VUMetricsAccumulator whose accumulators will get children.
	 * @param test The description of the test for which this accumulator will forward sample data.
	 */
	public LiveMetricsAccumulator( VUMetricsAccumulator test_accumulator, TestConfigurationDescription test )
	{
		_test_accumulator = test_accumulator;
		// A test description is required because extractSamples tags every sample list with its
		// test ID.
		if ( test == null )
			throw new IllegalArgumentException();
		_test_description = test;
	}

	/**
	 * Sets the metric ID's of MetricAccumulators whose sample data should be forwarded to the remote client.
	 * 
	 * @param metric_ids Collection of metric ID's identifying MetricAccumulators whose sample data should be forwarded to the remote client.
	 * 
	 * @return The number of live accumulators that were newly installed as children.
	 */
	public synchronized int setMetricIDs( Collection<Integer> metric_ids )
	{
		// we will remove ID's from new_ids each time we see one that already exists.
		Collection<Integer> new_ids = new HashSet<Integer>( metric_ids );
		
		// look for existing live accumulators that are no longer needed.
		int i;
		// The index into _live_accumulators is the metric ID. A live accumulator whose ID is still
		// wanted stays, and its ID is dropped from new_ids so no duplicate is created. Any other
		// live accumulator is detached from its test accumulator and its slot cleared.
		for ( i = 0; i < _live_accumulators.size(); ++i )
		{
			MetricAccumulator live_accum = _live_accumulators.get( i );
			// i is boxed here, so Collection.remove(Object) removes the ID value, not a position.
			if ( live_accum != null && ! new_ids.remove( i ) )
			{
				_test_accumulator.getMetricAccumulator( i ).setChild( null );
				_live_accumulators.set( i, null );
			}
		}
		
		// look for test accumulators that might need children for data forwarding.
		int num_added = 0;
		for ( int id : new_ids )
		{
			MetricAccumulator test_accum = _test_accumulator.getMetricAccumulator( id );
			// IDs with no test accumulator, or whose test accumulator already has a child, are
			// skipped and not counted.
			if ( test_accum != null && test_accum.getChild() == null )
			{
				MetricAccumulator live_accum = createLiveAccumulator( test_accum );
				test_accum.setChild( live_accum );
				_live_accumulators.set( id, live_accum );
				++num_added;
			}
		}
		return num_added;
	}

	@Override
	public synchronized EngineSampleList extractSamples( long test_elapsed_time )
	{
		EngineSampleList all_samples = new EngineSampleList( _test_description.getTestId() );
		
		// Cleared slots are skipped, so there is one sample per installed live accumulator.
		for ( MetricAccumulator accumulator : _live_accumulators )
			if ( accumulator != null )
				all_samples.addSample( accumulator.extractSample( test_elapsed_time ) );
		
		return all_samples;
	}

	/**
	 * Builds a fresh accumulator of the same kind with the same set definition, so live samples
	 * share the test accumulator's column layout. Any other type throws.
	 */
	private MetricAccumulator createLiveAccumulator( MetricAccumulator test_accum )
	{
		if ( test_accum instanceof TestSummaryMetricAccumulator )
			return new TestSummaryMetricAccumulator( ((TestSummaryMetricAccumulator) test_accum).getConfiguration(), null );
		if ( test_accum instanceof ProfileEntryMetricAccumulator )
			return new ProfileEntryMetricAccumulator( ((ProfileEntryMetricAccumulator) test_accum).getSetDefinition() );
		if ( test_accum instanceof PageMetricAccumulator )
			return new PageMetricAccumulator( ((PageMetricAccumulator) test_accum).getSetDefinition() );
		if ( test_accum instanceof TransactionMetricAccumulator )
			return new TransactionMetricAccumulator( ((TransactionMetricAccumulator) test_accum).getSetDefinition() );
		if ( test_accum instanceof EngineMetricAccumulator )
		{
			EngineMetricAccumulator ema = (EngineMetricAccumulator) test_accum;
			return new EngineMetricAccumulator( ema.getSetDefinition(), ema.getEngine() );
		}
		throw new IllegalArgumentException( "unknown MetricAccumulator type: " + test_accum.getClass().getName() );
	}
	
	private List<MetricAccumulator> _live_accumulators = new SparseArrayList<MetricAccumulator>();
	private VUMetricsAccumulator _test_accumulator;
	private final TestConfigurationDescription _test_description;
}
