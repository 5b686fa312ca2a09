package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;

import java.util.Arrays;

/**
 * Accumulates metrics for a {@link com.dalvinia.datamodel.profiles.ProfileEntry} and handles its own child.
 * <p/>
 * Events are forwarded to the child so they are recorded at multiple levels.
 */
public class ProfileEntryMetricAccumulator implements MetricAccumulator
{
	/**
	 * Creates an accumulator with the given MetricSet definition.
	 *
	 * @param def used to create samples
	 */
	public ProfileEntryMetricAccumulator(ProfileEntryMetricSetDefinition def)
	{
		_set_def = def;
		// _metric_index maps predefined metric ids to column indexes in the set definition (-1 when absent)
		Arrays.fill(_metric_index, -1);
		_metric_index[0] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		_metric_index[127] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS);
		_metric_index[129] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
		_metric_index[128] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
		_metric_index[4] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.USERS);
		_metric_index[131] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
		_metric_index[11] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_TOTAL);
		_metric_index[12] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_AVG);
		_metric_index[13] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_SPEED);
		_metric_index[126] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
		_metric_index[151] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.CAN_ATTEMPTS);
		_metric_index[150] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_CAN_DUR);

		_duration_calc = LongSampleCalculator.createCalculator(_set_def, PredefinedMetricDefinition.MIN_DUR,
		                                                       PredefinedMetricDefinition.AVG_DUR, PredefinedMetricDefinition.MAX_DUR,
		                                                       PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
		_size_calc = new MinAveMaxCalculator(_set_def, null, null, PredefinedMetricDefinition.SIZE_AVG,
		                                     null, PredefinedMetricDefinition.SIZE_TOTAL);
		_wait_calc = new AverageWaitTimeCalculator(_set_def);
		_success_fail_calc = new SuccessFailCompletionCalculator(_set_def, PredefinedMetricDefinition.COMPLETIONS,
		                                                         PredefinedMetricDefinition.TOTAL_COMPLETIONS, PredefinedMetricDefinition.SUCCESSES,
		                                                         PredefinedMetricDefinition.FAILURES, null, PredefinedMetricDefinition.FAILURE_RATE);

		// The can-duration calculator exists only when the set has that column. extractSample
		// skips it when it is null.
		if (_metric_index[150] >= 0)
		{
			_can_duration_calc = new MinAveMaxCalculator(_set_def, null, null, PredefinedMetricDefinition.AVG_CAN_DUR,
			                                             null, null);
		}
		else
		{
			_can_duration_calc = null;
		}

	}

	/**
	 * A User has been added, mark for this profile and any children.
	 */
	public synchronized void addUser()
	{
		// _users is a live level, not a per-interval count, and extractSample never resets it.
		_users++;
		if (_child != null)
		{
			_child.addUser();
		}
	}

	/**
	 * A User has been removed, mark for this profile and any children.
	 */
	public synchronized void removeUser()
	{
		// No lower bound applies, so the count goes negative if removes outnumber adds.
		_users--;
		if (_child != null)
		{
			_child.removeUser();
		}
	}

	/**
	 * Report on the start of a testcase (page or transaction).
	 *
	 * @param start_ns Logically equivalent to System.currentTime_ns()
	 */
	public synchronized void startTestcase(long start_ns)
	{
		// Only the wait calculator sees starts; the child is notified after this level.
		_wait_calc.resourceStartedAt(start_ns);
		if (_child != null)
		{
			_child.startTestcase(start_ns);
		}
	}

	/**
	 * Report on the end of a testcase (page or transaction).
	 *
	 * @param start_ns Logically equivalent to System.currentTime_ns()
	 * @param end_ns   Logically equivalent to System.currentTime_ns()
	 * @param size     The total bytes read for the testcase
	 * @param success  true for a successful testcase
	 * @param external true if the testcase counts as a completion
	 */
	public synchronized void finishTestcase(long start_ns, long end_ns, long size, boolean success, boolean external)
	{
		// Wait time and success/fail counts take every testcase, whether or not it is external.
		_wait_calc.resourceFinishedAt(start_ns, end_ns);
		_success_fail_calc.record(external, success);
		if (external)
		{
			// Only external testcases are tracked in the duration and size calculators.
			_duration_calc.recordDurationMs(start_ns, end_ns);
			_size_calc.record(size);
		}
		if (_child != null)
		{
			_child.finishTestcase(start_ns, end_ns, size, success, external);
		}
	}

	/**
	 * Handle page finish event.  We don't record anything here.
	 *
	 * @param start_ns Logically equivalent to System.currentTime_ns()
	 * @param end_ns   Logically equivalent to System.currentTime_ns()
	 * @param success  true for a successful page
	 */
	public void finishPage(long start_ns, long end_ns, boolean success)
	{
		// Do Nothing.
	}

	/**
	 * Builds and returns the sample for the closing interval.
	 *
	 * @param elapsed_time The elapsed time for the Sample
	 * @return The sample built.
	 */
	@Override
	public synchronized SampleIdWrapper extractSample(long elapsed_time)
	{
		Sample sample = new Sample(_set_def.getNumberDefinitions());
		sample.setOptionalMetric(_metric_index[0], elapsed_time);
		// Users is reported as the current level at extraction time.
		sample.setOptionalMetric(_metric_index[4], _users);
		_wait_calc.extract(sample);
		// Completions is checked before the success/fail calculator is extracted, since that call
		// zeroes it.
		if (_success_fail_calc.getCompletions() > 0)
		{
			// Only samples with completions get duration, size and speed metrics
			{
				int spd_idx = _metric_index[13];
				long dur_ms = _duration_calc.getTotalRecorded();
				// Speed is skipped when the column is absent or no duration was recorded, which
				// avoids dividing by zero.
				if ((spd_idx >= 0) && (dur_ms > 0))
				{
					long total_bytes = _size_calc.getTotalRecorded();
					// Bytes per second from interval totals: 50,000 bytes over 2,000 ms gives
					// 25,000. This must run before the calculators are reset.
					sample.setMetric(spd_idx, ((total_bytes * 1000) / dur_ms));
				}
			}
			_size_calc.extractAndReset(sample);
			_duration_calc.extractAndReset(sample);
		}
		_success_fail_calc.extractAndReset(sample);

		// Can attempts is a per-interval count and is cleared right after it is written.
		sample.setOptionalMetric(_metric_index[151], _can_attempts);
		_can_attempts = 0;
		if (_can_duration_calc != null)
		{
			_can_duration_calc.extractAndReset(sample);
		}
		return new SampleIdWrapper(sample, _set_def.getSetId());
	}

	@Override
	public synchronized ProfileEntryMetricAccumulator getChild()
	{
		return _child;
	}

	@Override
	public synchronized void setChild(MetricAccumulator n)
	{
		if (n == null)
		{
			_child = null;
		}
		else if (n instanceof ProfileEntryMetricAccumulator)
		{
			_child = (ProfileEntryMetricAccumulator) n;
			// After this, addUser and removeUser keep both levels in step, because each call is
			// forwarded to the child.
			_child._users = _users;
			_child._size_calc.copyStateFrom(_size_calc);
			_child._wait_calc.copyStateFrom(_wait_calc);
			_child._duration_calc.copyStateFrom(_duration_calc);
			_child._success_fail_calc.copyStateFrom(_success_fail_calc);
			_child._test_start_time = _test_start_time;
		}
		else
		{
			throw new IllegalArgumentException("child must be instanceof ProfileEntryMetricAccumulator, not a " + n.getClass().getName());
		}
	}

	@Override
	public void setTestStartTime(long start_time_ms)
	{
		_test_start_time = start_time_ms;
	}


	public ProfileEntryMetricSetDefinition getSetDefinition()
	{
		return _set_def;
	}

	private int _users = 0;
	private final MinAveMaxCalculator _duration_calc;
	private final MinAveMaxCalculator _size_calc;
	private final AverageWaitTimeCalculator _wait_calc;
	private final SuccessFailCompletionCalculator _success_fail_calc;
	private final MinAveMaxCalculator _can_duration_calc;
	private ProfileEntryMetricAccumulator _child = null;
	private long _test_start_time = 0;
	private int _can_attempts = 0;
	private ProfileEntryMetricSetDefinition _set_def;
	private int[] _metric_index = new int[152];
}
