/*
 * Collects per-profile-entry testcase metrics between samples and turns them into one Sample per
 * extraction. The constructor maps each metric type constant to its column index in the set
 * definition and builds helper calculators for durations, sizes, wait times and success/failure
 * counts. finishTestcase feeds those calculators, and extractSample reads them, writes them and
 * resets them. Each event and user-count change is also passed on to an optional child
 * accumulator, which setChild first seeds with this accumulator's state. The event methods,
 * extractSample and the child accessors are synchronized on the instance.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;

import java.util.Arrays;

public class ProfileEntryMetricAccumulator
implements MetricAccumulator
	{
	// ctor
	public 
	ProfileEntryMetricAccumulator
		( ProfileEntryMetricSetDefinition set_def
		)
		{
		_set_def = set_def;
		// Pre-filled with -1 so that every slot the lines below do not assign reads as absent; the
		// assigned slots hold whatever findDefinitionIndex returns, which is negative when the
		// definition is not in the set.
		Arrays.fill( _metric_index, -1 );
		_metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME]	= _set_def.findDefinitionIndex( PredefinedMetricDefinition.ELAPSED_TIME );
		_metric_index[PredefinedMetricDefinition.TYPE_COMPLETIONS]	= _set_def.findDefinitionIndex( PredefinedMetricDefinition.COMPLETIONS );
		_metric_index[PredefinedMetricDefinition.TYPE_SUCCESSES]	= _set_def.findDefinitionIndex( PredefinedMetricDefinition.SUCCESSES );
		_metric_index[PredefinedMetricDefinition.TYPE_TOTAL_COMPLETIONS]	= _set_def.findDefinitionIndex( PredefinedMetricDefinition.TOTAL_COMPLETIONS );
		_metric_index[PredefinedMetricDefinition.TYPE_USERS]	= _set_def.findDefinitionIndex( PredefinedMetricDefinition.USERS );
		_metric_index[PredefinedMetricDefinition.TYPE_FAILURES]	= _set_def.findDefinitionIndex( PredefinedMetricDefinition.FAILURES );
		_metric_index[PredefinedMetricDefinition.TYPE_SIZE_TOTAL]	= _set_def.findDefinitionIndex( PredefinedMetricDefinition.SIZE_TOTAL );
		_metric_index[PredefinedMetricDefinition.TYPE_SIZE_AVG]	= _set_def.findDefinitionIndex( PredefinedMetricDefinition.SIZE_AVG );
		_metric_index[PredefinedMetricDefinition.TYPE_AVG_SPEED]	= _set_def.findDefinitionIndex( PredefinedMetricDefinition.AVG_SPEED );
		_metric_index[PredefinedMetricDefinition.TYPE_PAGE_DURATION_DETAIL]	= _set_def.findDefinitionIndex( PredefinedMetricDefinition.PAGE_DURATION_DETAIL );
		_metric_index[PredefinedMetricDefinition.TYPE_CAN_ATTEMPTS]	= _set_def.findDefinitionIndex( PredefinedMetricDefinition.CAN_ATTEMPTS );
		_metric_index[PredefinedMetricDefinition.TYPE_AVG_CAN_DUR]	= _set_def.findDefinitionIndex( PredefinedMetricDefinition.AVG_CAN_DUR );

		_duration_calc		= LongSampleCalculator.createCalculator
								( _set_def,
									PredefinedMetricDefinition.MIN_DUR,
									PredefinedMetricDefinition.AVG_DUR,
									PredefinedMetricDefinition.MAX_DUR,
									PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION
								);
		// Only the average and total columns are mapped; extractSample also reads the total
		// recorded size to derive speed.
		_size_calc = new MinAveMaxCalculator( _set_def, null, null, PredefinedMetricDefinition.SIZE_AVG, null, PredefinedMetricDefinition.SIZE_TOTAL );
		_wait_calc = new AverageWaitTimeCalculator( _set_def );
		_success_fail_calc
			= new SuccessFailCompletionCalculator
				( _set_def,
				  PredefinedMetricDefinition.COMPLETIONS,
				  PredefinedMetricDefinition.TOTAL_COMPLETIONS,
				  PredefinedMetricDefinition.SUCCESSES,
				  PredefinedMetricDefinition.FAILURES,
				  null,
				  PredefinedMetricDefinition.FAILURE_RATE
				);
		// The AVG_CAN_DUR calculator exists only when the set has that column; otherwise the field
		// stays null and extractSample skips it.
		if ( _metric_index[PredefinedMetricDefinition.TYPE_AVG_CAN_DUR] >= 0 )
			{
			_can_duration_calc = new MinAveMaxCalculator( _set_def, null, null, PredefinedMetricDefinition.AVG_CAN_DUR, null, null );
			}
		else
			{
			_can_duration_calc = null;
			}
		}

	public synchronized void
	addUser()
	{
		// _users is a running gauge that extractSample never resets, so each sample reports the
		// current count.
		_users++;
		if ( _child != null )
			_child.addUser();
	}

	public synchronized void
		removeUser()
		{
			_users--;
			if ( _child != null )
				_child.removeUser();
		}

	public synchronized void
	startTestcase
		( long bc_start_NT
		)
		{
		// Only the wait calculator needs the start; finishTestcase later passes the same start
		// time along with the stop time.
		_wait_calc.resourceStartedAt( bc_start_NT );
		if ( _child != null )
			_child.startTestcase( bc_start_NT );
		}

	public synchronized void
	finishTestcase
		( long bc_start_NT,
		  long bc_stop_NT,
		  long bytes,
		  boolean success,
		  boolean complete
		)
		{
		// Wait times and success/failure counts take every finished testcase, but duration and
		// size take only completed ones, so an incomplete testcase counts as a success or failure
		// without affecting averages or speed.
		_wait_calc.resourceFinishedAt( bc_start_NT, bc_stop_NT );

		_success_fail_calc.record( complete, success );

		if ( complete )
			{
			_duration_calc.recordDurationMs( bc_start_NT, bc_stop_NT );
			_size_calc.record( bytes );
			}
			
		if ( _child != null )
			_child.finishTestcase( bc_start_NT, bc_stop_NT, bytes, success, complete );
		}

	public void finishPage( long pg_start_NT, long pg_stop_NT, boolean complete ) {
	}

	@Override
	public synchronized SampleIdWrapper
	extractSample
		( long time // sample time
		)
		{
		// The sample is sized to the set's definition count so every mapped column index fits.
		ISample sample = new Sample( _set_def.getNumberDefinitions() );

		sample.setOptionalMetric( _metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME], time );
		sample.setOptionalMetric( _metric_index[PredefinedMetricDefinition.TYPE_USERS], _users );

		// wait times
		_wait_calc.extract( sample );

		// Speed is computed from the total data downloaded and the total duration recorded
		// for completed testcases.
		if ( _success_fail_calc.getCompletions() > 0 )
			{
			// The column comes from slot 13 of _metric_index; a negative value means there is no
			// column and no speed is written.
			final int speed_column = _metric_index[ 13 ];
			long durationms = _duration_calc.getTotalRecorded();
			if ( speed_column >= 0 )
				{
				if ( durationms > 0 )
					{
					// Speed is total recorded size times 1000 over total recorded duration, in
					// integer arithmetic: 50000 and 2500 give 20000. It has to be computed before
					// the two extractAndReset calls below, and the durationms > 0 check prevents a
					// division by zero.
					sample.setMetric( speed_column, _size_calc.getTotalRecorded() * 1000 / durationms );
					}
				}
			// Both calculators are fed only on completed testcases, so with zero completions they
			// hold nothing for this interval and their columns are left unset.
			_size_calc.extractAndReset( sample );
			_duration_calc.extractAndReset( sample );
			}

		// This must follow the getCompletions check above, because extractAndReset zeros the
		// interval completion count.
		_success_fail_calc.extractAndReset( sample );

		sample.setOptionalMetric( _metric_index[PredefinedMetricDefinition.TYPE_CAN_ATTEMPTS], _can_attempts );
		_can_attempts = 0;

		if ( _can_duration_calc != null )
			{
			_can_duration_calc.extractAndReset( sample );
			}

		return new SampleIdWrapper( sample, _set_def.getSetId() );
		}

	@Override
	public synchronized ProfileEntryMetricAccumulator
	getChild()
		{
		return _child;
		}

	@Override
	public synchronized void
	setChild( MetricAccumulator child )
		{
		if ( child == null )
			{
			_child = null;
			}
		else
		if ( child instanceof ProfileEntryMetricAccumulator )
			{
			// The child is seeded with this accumulator's user count, calculator states and test
			// start time, so it starts in step and then receives every forwarded event. Any other
			// MetricAccumulator type is rejected below.
			_child = (ProfileEntryMetricAccumulator)child;
			_child._users = _users;
			_child._size_calc.copyStateFrom( _size_calc );
			_child._wait_calc.copyStateFrom( _wait_calc );
			_child._duration_calc.copyStateFrom( _duration_calc );
			_child._success_fail_calc.copyStateFrom( _success_fail_calc );
			_child._test_start_time = _test_start_time;
			}
		else
			{
			throw new IllegalArgumentException
				("child must be instanceof ProfileEntryMetricAccumulator, not a "+child.getClass().getName()
				);
			}
		}
		
	@Override
	public void
	setTestStartTime( long time )
	{
		_test_start_time = time;
	}
	
	public ProfileEntryMetricSetDefinition
	getSetDefinition()
		{ return _set_def;
		}
	
	private int			_users				= 0;
	private final MinAveMaxCalculator
						_duration_calc;
	private final MinAveMaxCalculator
						_size_calc;
	private final AverageWaitTimeCalculator
						_wait_calc;
	private final SuccessFailCompletionCalculator
						_success_fail_calc;
	private final MinAveMaxCalculator
						_can_duration_calc;
	private ProfileEntryMetricAccumulator
						_child				= null;
	private long		_test_start_time	= 0;
	private int			_can_attempts		= 0;
								
	private ProfileEntryMetricSetDefinition
						_set_def;
	/**
	 * Indexed by the PredefinedMetricDefinition TYPE_ constants; the constructor throws
	 * ArrayIndexOutOfBoundsException if any of those constants is not below this length.
	 */
	private int[]		_metric_index		= new int[ 151 + 8 ];
	}
