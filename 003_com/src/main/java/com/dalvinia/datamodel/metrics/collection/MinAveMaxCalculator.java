package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

/**
 * Keeps count, total, min and max of recorded values and writes count, total, min, average and max
 * into a sample.
 */
public class MinAveMaxCalculator extends LongSampleCalculator implements Cloneable
{
	public MinAveMaxCalculator( MetricSetDefinition sample_definitions,
			MetricDefinition repeats,
			MetricDefinition min,
			MetricDefinition ave,
			MetricDefinition max,
			MetricDefinition total )
	{
		// A negative index marks a column missing from the set. absorb and expandLimits(Sample,
		// int) test for it.
		_repeats_column = sample_definitions.findDefinitionIndex( repeats );
		_min_column = sample_definitions.findDefinitionIndex( min );
		_ave_column = sample_definitions.findDefinitionIndex( ave );
		_max_column = sample_definitions.findDefinitionIndex( max );
		_total_column = sample_definitions.findDefinitionIndex( total );
		internalReset();
	}

	/**
	 * Records a long value, and updates the minimum, average, and maximum statistics
	 * @param value The value to be recorded.
	 */
	@Override
	public void record( long value )
	{
		expandLimits( value );
		_total_value += value;
		++_repeats;
	}

	/**
	 * Combine the output stored in a statistical sample into the internal accumulators within this calculator.
	 * This is very useful for computing things like a daily historical average from hourly averages. 
	 * 
	 * @param sample Sample that has been previously output using the extractAndReset() method.
	 * The repeats, total or average, min and max data will be fetched from the Sample and added to the internal
	 * statistical accumulators in this calculator.
	 */
	public void absorb( Sample sample )
	{
		// A missing repeat count is taken as zero.
		Number repeats_value = (Number) sample.getMetric( _repeats_column );
		int repeats = 0;
		if ( repeats_value != null )
			repeats = repeats_value.intValue();
		_repeats += repeats;
		
		if ( _total_column >= 0 )
		{
			// use the Total column if it's available to avoid rounding error.
			Number total_value = (Number) sample.getMetric( _total_column );
			if ( total_value != null )
				_total_value += total_value.longValue();
		}
		else
		{
			Number ave_value = (Number) sample.getMetric( _ave_column );
			long ave = 0;
			if ( ave_value != null )
				ave = ave_value.longValue();
			if ( repeats == 0 && ave != 0 )
				throw new IllegalArgumentException( "avg=" + ave_value + " with repeats=" + repeats_value );
			// This adds ave times repeats plus half of repeats, rounded down. For example, ave 10
			// with 4 repeats adds 42.
			_total_value += (ave * repeats) + (repeats >> 1);	// avoid rounding error.
		}
		
		// Each limit value goes through expandLimits(long), which may widen either bound.
		expandLimits( sample, _min_column );
		expandLimits( sample, _max_column );
	}

	private void expandLimits( Sample sample, int index )
	{
		if ( index < 0 )
			return;
		Number min_value = (Number) sample.getMetric( index );
		if ( min_value != null )
			expandLimits( min_value.longValue() );
	}
	
	private void expandLimits( long value )
	{
		if ( value < _min_value )
			_min_value = value;
		if ( value > _max_value )
			_max_value = value;
	}

	/**
	 * Returns the total of all aggregated data recorded by calls to the record() method. 
	 * @return The total of all recorded values.
	 */
	public final long getTotalRecorded()
	{
		return _total_value;
	}
	
	private void internalReset()
	{
		// The extreme starting values let the first recorded value become both min and max.
		_min_value = Long.MAX_VALUE;
		_max_value = Long.MIN_VALUE;
		_total_value = 0;
		_repeats = 0;
	}
	
	@Override
	public void reset()
	{
		internalReset();
	}
	
	/**
	 * Returns the number of recorded values in this set of data.
	 * 
	 * @return The number of recorded values in this set of data.
	 */
	public final int getRepeats()
	{
		return _repeats;
	}

	/**
	 * Computes and returns statistical results (min, average, maximum, and number of repeats) for the data items
	 * that have been recorded by previous calls to the record() method, and then resets the internal accumulators
	 * to prepare for a new series of timing measurements.
	 * 
	 * @param sample Sample object that will receive the statistical sample values.  The repeats, total,
	 * min, ave, and max values will be stored as metrics in the specified sample. 
	 */
	@Override
	public void extractAndReset( Sample sample )
	{
		// Repeats and total are written even for an empty collection.
		sample.setOptionalMetric( _repeats_column, _repeats );
		sample.setOptionalMetric( _total_column, _total_value );
		
		switch ( _repeats )
		{
			case 0:
				// an empty collection must still be in the reset state.
				assert _min_value == Long.MAX_VALUE;
				assert _max_value == Long.MIN_VALUE;
				assert _total_value == 0;
				return;	// nothing to report from an empty collection.
				
			case 1:
				// With one value, total, min and max are equal, so that value is boxed once and
				// shared by all three columns.
				assert _min_value == _total_value;
				assert _max_value == _total_value;
				Long single_value = _total_value;
				sample.setOptionalMetric( _min_column, single_value );
				sample.setOptionalMetric( _ave_column, single_value );
				sample.setOptionalMetric( _max_column, single_value );
				break;
		
			default:
				sample.setOptionalMetric( _min_column, _min_value );
				// Integer division truncates, so a total of 7 over 2 repeats reports an average of
				// 3.
				sample.setOptionalMetric( _ave_column, _total_value / _repeats );
				sample.setOptionalMetric( _max_column, _max_value );
				break;
		}
		reset();
	}
	
	/**
	 * Copies only the running values, and this calculator keeps its own column indexes.
	 */
	public void copyStateFrom( MinAveMaxCalculator other )
	{
		_min_value = other._min_value;
		_max_value = other._max_value;
		_total_value = other._total_value;
		_repeats = other._repeats;
	}
	
	private long _min_value;
	private long _max_value;
	private long _total_value;

	private final int _min_column;
	private final int _ave_column;
	private final int _max_column;
	private final int _total_column;
	private final int _repeats_column;
	
	private int _repeats;
}
