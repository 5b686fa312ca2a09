package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

import java.util.concurrent.TimeUnit;

/**
 * Base for calculators that collect long values and write their statistics into a sample.
 */
public abstract class LongSampleCalculator
{
	public abstract void record( long value );
	
	public abstract void reset();

	public final void recordDurationMs( long start_nanos, long finish_nanos )
	{
		// Nanoseconds are converted to whole milliseconds by truncation, so 1,999,999 ns records 1
		// ms.
		record( TimeUnit.NANOSECONDS.toMillis( finish_nanos - start_nanos ) );
	}
	
	/**
	 * Compute a set of sample metrics from the internal accumulators, and store the results
	 * in the specified sample. The internal accumulators will be reset to the initial
	 * state.
	 * @param sample
	 */
	public abstract void extractAndReset( Sample sample );

	public static MinAveMaxCalculator createCalculator( MetricSetDefinition set_def, MetricDefinition min, MetricDefinition ave, MetricDefinition max, MetricDefinition sdev )
	{
		// A standard deviation calculator is chosen only when the set has an sdev column. Repeats
		// and total are passed as null in both cases.
		if ( set_def.findDefinitionIndex( sdev ) >= 0 )
			return new StandardDeviationCalculator( set_def, null, min, ave, max, null, sdev );
		
		return new MinAveMaxCalculator( set_def, null, min, ave, max, null );
	}
}
