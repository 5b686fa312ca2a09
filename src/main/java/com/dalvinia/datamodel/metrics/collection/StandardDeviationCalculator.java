/*
 * Extends the min/average/maximum calculator with a running sum of squared values. From that sum
 * it derives the population standard deviation of everything recorded or absorbed, and writes it
 * to a required column on extraction. Absorbed samples carry only a total, a count and a
 * deviation, so their sum of squares is rebuilt from those three values.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

public class StandardDeviationCalculator
	extends MinAveMaxCalculator
	{
	public 
	StandardDeviationCalculator
		( MetricSetDefinition def,
		  MetricDefinition repeats_col,
		  MetricDefinition min_col,
		  MetricDefinition avg_col,
		  MetricDefinition max_col,
		  MetricDefinition total_col,
		  MetricDefinition sdd_col
		)
		{
		super( def, repeats_col, min_col, avg_col, max_col, total_col );
		_standard_deviation_column = def.findDefinitionIndex( sdd_col );
		if ( _standard_deviation_column < 0 )
			throw new IllegalArgumentException( "Definition does not contain standard deviation: "+sdd_col );
		resetSum();
		}

	/**  Variance = Sum[ (x - avg)^2 ] / N = ( Sum[x^2] - Sum[x]^2 / N ) / N
	 * 				Biased divides by N; unbiased divides by (N-1).
	 */
	public final double
	computeVariance( boolean biased )
		{
		// One-pass formula: values 2 and 4 give a sum of squares of 20, a total of 6 and N of 2,
		// so (20 - 36/2)/2 is 1 biased or 2 unbiased. N of 0, or N of 1 when unbiased, divides by
		// zero.
		double N = getRepeats();
		double total = super.getTotalRecorded();
		double result = _sum_of_squares  -  total * total / N;
		if ( !biased )
			N -= 1;
		result /= N;
		return result;
		};	
		
	/**  Standard Deviation = sqrt( Variance )
	 */
	public final double
	computeStandardDeviation( boolean biased )
		{
		return Math.sqrt( computeVariance( biased ) );
		};	

	public void
	absorb( ISample s )
		{ long total_dur = super.getTotalRecorded();
		  int repeats = super.getRepeats();
		  super.absorb( s );
	
		  double total = super.getTotalRecorded() - total_dur;
		  double N = super.getRepeats() - repeats;
		  
		  Number deviation = (Number)s.getMetric( _standard_deviation_column );
		  double variance;
		  // A missing deviation counts as zero variance, as if all the sample's values equalled
		  // its mean.
		  if ( deviation == null )
		  	variance = 0;
		  else
		  	{ variance = deviation.doubleValue();
		      variance *= variance;
		  	}
		  // A sample with no repeats is ignored only if it also carries no total and no variance;
		  // any other zero-count sample cannot be merged and is rejected.
		  if ( N == 0 )
			  if ( total == 0 && variance == 0 )
				  // no requests: no new information contained in the sample
				  return;
			  else
				  throw new IllegalArgumentException( "N="+N+", Dur="+total+", Variance="+variance );
		  
		  // Rebuilds the sample's sum of squares as N*variance + total²/N, the inverse of the
		  // biased deviation written by extractStandardDeviation: N 2, total 6 and deviation 1
		  // give 2 + 18 = 20.
		  _sum_of_squares +=
				( 	N * variance
				+	total * ( total / N )
				);
		};

	public void
	extractStandardDeviation( ISample target )
		{
		if ( getRepeats() == 0 )
			{
			assert _sum_of_squares == 0;
			return;
			}
			
		double deviation = computeStandardDeviation( true );
		// A slightly negative variance from floating-point cancellation makes sqrt return NaN, and
		// that value is not written.
		if ( !Double.isNaN(deviation) )
			target.setMetric( _standard_deviation_column, deviation );
		// else leave it unset
		};

	public void
	extractAndReset( ISample target )
		{
		// Runs before the parent's extractAndReset so the deviation is computed from the same
		// totals the parent extracts.
		extractStandardDeviation( target );
		super.extractAndReset( target );
		}
		
	public void
	record( long duration_ms )
		{ super.record( duration_ms );
		  double v = duration_ms;
		  // Squares are summed alongside the parent's total so computeVariance needs no stored
		  // values.
		  _sum_of_squares += v * v;
		}

	private void
	resetSum()
		{ _sum_of_squares = 0D;
		}
		
	public void
	reset()
		{
		super.reset();
		// The sum is cleared together with the parent's totals so the variance formula stays
		// consistent.
		resetSum();
		}
		
	private double 		_sum_of_squares;
	private final int	_standard_deviation_column;
	}
