package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * Used to maintain a concept of maintaining min, average, max and repeats%
 * samples across durations of time. Repeats is the number of measurements.
 * Average is computed as total_value/repeats. Both the min and the max recorded
 * values are tracked, as well.
 * 
 * @see LongSampleCalculator#createCalculator(MetricSetDefinition, MetricDefinition, MetricDefinition, MetricDefinition, MetricDefinition)
 */
public class MinAveMaxCalculator extends LongSampleCalculator implements Cloneable {

	/**
	 * Used to collect historical aggregate data about repeats, min, ave and max
	 * and used to represent interval sample data.
	 * @param defs A MetricSetDefinition used to find the indices of the various
	 *   MetricDefinitions provided in the other parameters.
	 * @param repeats The measurement repeat count
	 * @param min The smallest value
	 * @param ave The average value
	 * @param max The highest value
	 * @param total The summation of measurements represented (optional)
	 */
	public MinAveMaxCalculator(MetricSetDefinition defs,MetricDefinition repeats,MetricDefinition min,
			MetricDefinition ave,MetricDefinition max,MetricDefinition total) {
		// A negative column means that metric is absent from the set. absorb and expandLimits skip
		// such columns.
		_repeats_column = defs.findDefinitionIndex(repeats);
		_min_column = defs.findDefinitionIndex(min);
		_ave_column = defs.findDefinitionIndex(ave);
		_max_column = defs.findDefinitionIndex(max);
		_total_column = defs.findDefinitionIndex(total);

		// Min starts at Long.MAX_VALUE and max at Long.MIN_VALUE, so the first value replaces
		// both.
		internalReset();
	}
	/**
	 * Used to collect measurement data
	 */
	public void record(long value) {
		expandLimits(value);
		_total_value += value;
		_repeats++;
	}
	/**
	 * Used to absorb historical data statistics 
	 * @param s A sample containing repeats, min, ave, max and optionally total
	 *   metrics (already declared in the constructor).
	 */
	public void absorb(ISample s) {
		// A missing repeats value counts as 0.
		Number repeats = (Number)s.getMetric(_repeats_column);
		int user_input_repeats = ( repeats != null ) ? repeats.intValue() : 0;
		_repeats += user_input_repeats;
		
		// If a total column was specified, then use that
		if ( _total_column >= 0 ) {
			Number prod = (Number)s.getMetric(_total_column);
			if ( prod != null ) {
				_total_value += prod.longValue();
			}
		} else {
			// Otherwise, use the ave column
			Number avg = (Number)s.getMetric(_ave_column);
			long product = 0;
			if ( avg != null ) {
				product = avg.longValue();
			}
			// security, in case a mistake in the caller led to a non-zero average with repeats=0
			// we want to know about it here rather than later
			if ( user_input_repeats==0 && product!=0 ) {
				// A non-zero average with no repeats cannot be turned into a total, so it is
				// rejected instead of being absorbed.
				throw new IllegalArgumentException("avg="+avg+" with repeats="+repeats);
			}
			product = product * user_input_repeats;
			// Adds half the repeat count. For example, ave 10 with 5 repeats gives 50 + 2 = 52.
			product += user_input_repeats >> 1;	// minor improvement to rounding
			
			// assume product is approximately total_value
			_total_value += product;
		}
	
		// Absorbed min and max only widen the current limits. An absent column leaves them
		// untouched.
		expandLimits(s,_min_column);
		expandLimits(s,_max_column);
	}
	private void expandLimits(ISample s,int column) {
		if ( column < 0 )
			return;
		
		Number n = (Number)s.getMetric(column);
		if ( n != null )
			expandLimits(n.longValue());
	}
	/**
	 * These are two separate ifs, not if/else, because the first value after a reset must set both
	 * min and max.
	 */
	private void expandLimits(long value) {
		if ( value < _min_value )
			_min_value = value;
		if ( value > _max_value )
			_max_value = value;
	}

	/**
	 * @return The sum of all the values recorded since the last call to {@link #reset()}.
	 */
	public final long getTotalRecorded() {
		return _total_value;
	}

	private void internalReset() {
		_min_value = Long.MAX_VALUE;
		_max_value = Long.MIN_VALUE;
		_total_value = 0L;
		_repeats = 0;
	}

	/**
	 * Set the accumulating state back to the initial state.
	 */
	public void reset() {
		internalReset();
	}

	/**
	 * @return The number of measurements recorded or absorbed since the last call to {@link #reset()}.
	 */
	public final int getRepeats() {
		return _repeats;
	}

	/**
	 * Extract the current statistics measured for repeats, min, ave, max and (optionally) total.
	 * Unless nothing was measured, also {@link #reset()} the state so more measurements can be handled.
	 * @param s The place to record the collected metric values.
	 */
	public void extractAndReset(ISample s) {
		// Repeats and total are written even when nothing was recorded.
		s.setOptionalMetric(_repeats_column,_repeats);
		s.setOptionalMetric(_total_column,_total_value);
	
		switch ( _repeats ) {
			// Prefer to keep as Long instances, if possible.
		case 0:
			// With no measurements, min, ave and max stay unset. The state is already initial, so
			// no reset is needed.
			assert(_min_value == Long.MAX_VALUE);
			assert(_max_value == Long.MIN_VALUE);
			assert(_total_value == 0L);
			return;
		case 1:
			assert(_min_value == _total_value);
			assert(_max_value == _total_value);
			// With one measurement the total equals that single value.
			Long value = _total_value;
			// If there's only one measurement, set them all to that single value.
			s.setOptionalMetric(_min_column,value);
			s.setOptionalMetric(_ave_column,value);
			s.setOptionalMetric(_max_column,value);
			break;
		default:
			s.setOptionalMetric(_min_column,_min_value);
			// Integer division truncates: a total of 10 over 4 repeats gives 2.
			s.setOptionalMetric(_ave_column,_total_value / _repeats);
			s.setOptionalMetric(_max_column,_max_value);
		};
	
		reset();
	}

	/**
	 * Only accumulated values are copied. The column indices stay this calculator's own.
	 */
	public void copyStateFrom(MinAveMaxCalculator calc) {
		_min_value = calc._min_value;
		_max_value = calc._max_value;
		_total_value = calc._total_value;
		_repeats = calc._repeats;
	}

	
	// Metrics collection
	private int _repeats;
	private final int _min_column;
	private long _min_value;
	private final int _ave_column;
	private final int _max_column;
	private long _max_value;
	private final int _repeats_column;
	private long _total_value;
	private final int _total_column;
}
