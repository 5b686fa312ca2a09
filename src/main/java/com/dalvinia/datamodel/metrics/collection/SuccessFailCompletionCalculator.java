/*
 * Counts testcase outcomes between extractions and writes them, plus an optional failure rate,
 * into sample columns whose indexes are looked up once in the constructor. Completions, successes
 * and failures are per-interval counts that extractAndReset zeros. The total completion and total
 * failure counts keep growing for the life of the calculator. copyStateFrom copies all five
 * counters but not the column indexes.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

public class SuccessFailCompletionCalculator
	{
	public
	SuccessFailCompletionCalculator
		( MetricSetDefinition								set_def,
		  MetricDefinition										completions_def,
		  MetricDefinition										total_completions_def,
		  MetricDefinition										successes_def,
		  MetricDefinition										failures_def,
		  MetricDefinition										total_failures_def,
		  MetricDefinition										failure_rate_def
		)
		{
		_completions_index = set_def.findDefinitionIndex( completions_def );
		_total_completions_index = set_def.findDefinitionIndex( total_completions_def );
		_successes_index = set_def.findDefinitionIndex( successes_def );
		_failures_index = set_def.findDefinitionIndex( failures_def );
		_total_failures_index = set_def.findDefinitionIndex( total_failures_def );
		_failure_rate_index = set_def.findDefinitionIndex( failure_rate_def );
		
		if ( _debug )
			Debug.log.out( "SuccessFailCompletionCalculator - completions_index="+_completions_index
						   +", total_completions_index="+_total_completions_index
						   +", successes_index="+_successes_index
						   +", failures_index="+_failures_index
						   );
		}

	public void
	record( boolean complete, boolean success )
		{
		if ( _debug )
			Debug.log.out("SuccessFailCompletionCalculator.record() - complete="+complete+", success="+success
				          +", _completions="+_completions
				          +", _completions_index="+_completions_index
				    );
		
		// Completion and success are independent: every call adds one to either successes or
		// failures, while only complete calls add a completion, so record(false, true) counts a
		// success without a completion.
		if ( complete )
			{
			++_completions;
			++_total_completions;
			}
		if ( success )
			++_successes;
		else
			{
			++_failures;
			++_total_failures;
			}
		}

	public void
	extractAndReset( ISample sample )
		{
		sample.setOptionalMetric( _completions_index, _completions );
		sample.setOptionalMetric( _total_completions_index, _total_completions );
		sample.setOptionalMetric( _successes_index, _successes );
		sample.setOptionalMetric( _failures_index, _failures );
		sample.setOptionalMetric( _total_failures_index, _total_failures );
		if ( _failure_rate_index >= 0 )
			{
			// failure rate is over requests, not completions
			long n = _failures + _successes;
			// n covers every record call this interval: 3 failures and 9 successes give 0.25. With
			// n of 0 the column is left unset rather than writing 0/0.
			if ( n > 0 )
				{
				float failure_rate = (float)_failures / (float)n;
				sample.setMetric( _failure_rate_index, failure_rate );
				}
			}
			
		// Only the interval counters are zeroed; the two totals carry over into later samples.
		_completions =
		_successes =
		_failures = 0;
		}

	public void
	copyStateFrom
		( SuccessFailCompletionCalculator other
		)
		{
		// Copies counters only; this calculator keeps its own column indexes, which come from its
		// own set definition.
		_completions = other._completions;
		_total_completions = other._total_completions;
		_successes = other._successes;
		_failures = other._failures;
		_total_failures = other._total_failures;
		}

	public long
	getCompletions()
		{
			// Counts completions since the last extractAndReset, so callers must read it before
			// extracting.
			return _completions;
		}
		
	private long _completions;
	private long _total_completions;
	private long _successes;
	private long _failures;
	private long _total_failures;

	int _completions_index;
	int _total_completions_index;
	int _successes_index;
	int _failures_index;
	int _total_failures_index;
	int _failure_rate_index;
	
	/**
	 * Read once when the class loads, from the debug property named after the simple class name
	 * plus ".debug"; when it is true, the constructor and record log their inputs and indexes.
	 */
	private static boolean _debug = DebugProperties.getDebugState( SuccessFailCompletionCalculator.class.getSimpleName()+".debug" );
	}
