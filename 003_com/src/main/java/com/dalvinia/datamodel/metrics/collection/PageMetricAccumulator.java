package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Accumulates metrics for pages.
 *
 * Handles its own child, so pages can be merged at several levels.
 */
public class PageMetricAccumulator implements MetricAccumulator
{
	/**
	 * Creates an accumulator with the given MetricSet definition.
	 *
	 * @param def used to create samples
	 */
	public PageMetricAccumulator(PageMetricSetDefinition def)
	{
		// The set definition is kept for sample sizing and set id; each calculator below looks up
		// its own columns in it.
		_set_def = def;
		// _metric_index maps predefined metric ids to column indexes in the set definition (-1 when absent)
		Arrays.fill(_metric_index, -1);
		_metric_index[0] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		_metric_index[127] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS);
		_metric_index[129] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
		_metric_index[128] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
		_metric_index[131] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
		_metric_index[11] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_TOTAL);
		_metric_index[12] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_AVG);
		_metric_index[13] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_SPEED);
		_metric_index[126] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
		// The detail builder exists only when the set has a duration-detail column, so finishPage
		// and extractSample skip it otherwise.
		if (_metric_index[126] >= 0)
		{
			_duration_detail_builder = new DurationDetailBuilder();
		}

		_duration_calc = LongSampleCalculator.createCalculator(_set_def, PredefinedMetricDefinition.MIN_DUR,
		                                                       PredefinedMetricDefinition.AVG_DUR, PredefinedMetricDefinition.MAX_DUR,
		                                                       PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
		_size_calc = new MinAveMaxCalculator(_set_def, null, null, PredefinedMetricDefinition.SIZE_AVG,
		                                     null, PredefinedMetricDefinition.SIZE_TOTAL);
		_wait_calc = new AverageWaitTimeCalculator(_set_def);
		_success_fail_calc = new SuccessFailCompletionCalculator(_set_def, PredefinedMetricDefinition.COMPLETIONS,
		                                                         PredefinedMetricDefinition.TOTAL_COMPLETIONS, PredefinedMetricDefinition.SUCCESSES,
		                                                         PredefinedMetricDefinition.FAILURES, null, PredefinedMetricDefinition.FAILURE_RATE);

	}

	/**
	 * This sets only this level's start time; a child picks the value up only when it is attached
	 * through setChild.
	 */
	@Override
	public void setTestStartTime(long start_time_ms)
	{
		_test_start_time = start_time_ms;
	}

	/**
	 * The page has started, record the event and pass on to the child for recording there.
	 *
	 * @param start_ns Logically equivalent to System.currentTime_ns()
	 */
	public synchronized void startPage(long start_ns)
	{
		_wait_calc.resourceStartedAt(start_ns);
		if (_child != null)
		{
			_child.startPage(start_ns);
		}
	}

	/**
	 * Report on the page end event.  Will also end on the child accumulator for recording.
	 *
	 * @param start_ns Logically equivalent to System.currentTime_ns()
	 * @param end_ns   Logically equivalent to System.currentTime_ns()
	 * @param size     The total bytes read for the page
	 * @param success  true for a successful page
	 * @param external true if the page counts as a completion
	 */
	public synchronized void finishPage(long start_ns, long end_ns, long size, boolean success, boolean external)
	{
		_wait_calc.resourceFinishedAt(start_ns, end_ns);
		_success_fail_calc.record(external, success);
		// Wait time and success/fail counts take every page, but duration, size and duration
		// detail take only external pages.
		if (external)
		{
			_duration_calc.recordDurationMs(start_ns, end_ns);
			_size_calc.record(size);
			if (_duration_detail_builder != null)
			{
				// Each entry is keyed by the page's start in wall-clock milliseconds since the test
				// start (now less the duration), not by start_ns. The duration is truncated to milliseconds, so 2,500,000 ns records 2
				// ms.
				_duration_detail_builder.addDuration((System.currentTimeMillis() - _test_start_time - TimeUnit.NANOSECONDS.toMillis(end_ns - start_ns)), TimeUnit.NANOSECONDS.toMillis(end_ns - start_ns));
			}
		}
		// The child gets the same arguments after this level records, so one page event is counted
		// at every level of the chain.
		if (_child != null)
		{
			_child.finishPage(start_ns, end_ns, size, success, external);
		}
	}


	/**
	 * Builds and returns the {@link Sample} with page-specific metrics for the closing interval.
	 *
	 * @param elapsed_time The elapsed time for the {@link Sample}
	 * @return The sample built.
	 */
	@Override
	public synchronized SampleIdWrapper extractSample(long elapsed_time)
	{
		Sample sample = new Sample(_set_def.getNumberDefinitions());
		sample.setMetric(_metric_index[0], elapsed_time);
		_wait_calc.extract(sample);
		// Completions is read before the success/fail calculator is extracted, because that call
		// zeroes it.
		if (_success_fail_calc.getCompletions() > 0)
		{
			// Only samples with completed pages get duration, size and speed metrics
			{
				int spd_idx = _metric_index[13];
				if (spd_idx >= 0)
				{
					// Speed reads the running totals before the calculators are reset below.
					// Otherwise it would always see zero.
					long dur_ms = _duration_calc.getTotalRecorded();
					long total_bytes = _size_calc.getTotalRecorded();

					if (dur_ms > 0)
					{
						// Bytes per second: 50,000 bytes over 2,000 ms of summed duration gives
						// 25,000. The dur_ms > 0 check prevents division by zero.
						sample.setMetric(spd_idx, ((total_bytes * 1000) / dur_ms));
					}
				}
			}
			_duration_calc.extractAndReset(sample);
			_size_calc.extractAndReset(sample);
			if ((_duration_detail_builder != null) && (_duration_detail_builder.getNumberDurations() > 0))
			{
				sample.setMetric(_metric_index[126], _duration_detail_builder.buildMetric());
			}
		}
		// Success/fail metrics are written every interval, so failures still appear in intervals
		// with no completions.
		_success_fail_calc.extractAndReset(sample);

		return new SampleIdWrapper(sample, _set_def.getSetId());
	}

	@Override
	public synchronized MetricAccumulator getChild()
	{
		return _child;
	}

	@Override
	public synchronized void setChild(MetricAccumulator n)
	{
		// Null detaches the child. A PageMetricAccumulator child is seeded with this level's
		// current state so its counts continue from the same point. Any other type throws.
		if (n == null)
		{
			_child = null;
		}
		else if (n instanceof PageMetricAccumulator)
		{
			_child = (PageMetricAccumulator) n;
			_child._wait_calc.copyStateFrom(_wait_calc);
			_child._size_calc.copyStateFrom(_size_calc);
			_child._duration_calc.copyStateFrom(_duration_calc);
			_child._success_fail_calc.copyStateFrom(_success_fail_calc);
			if (_duration_detail_builder != null)
			{
				// The child gets its own builder created from this one rather than sharing the
				// instance.
				_child._duration_detail_builder = new DurationDetailBuilder(_duration_detail_builder);
			}
			_child._test_start_time = _test_start_time;
		}
		else
		{
			throw new IllegalArgumentException("child must be instanceof PageMetricAccumulator, not a " + n.getClass().getName());
		}
	}

	public PageMetricSetDefinition getSetDefinition()
	{
		return _set_def;
	}

	private DurationDetailBuilder _duration_detail_builder = null;
	private final MinAveMaxCalculator _duration_calc;
	private final MinAveMaxCalculator _size_calc;
	private final AverageWaitTimeCalculator _wait_calc;
	private final SuccessFailCompletionCalculator _success_fail_calc;
	private PageMetricAccumulator _child = null;
	private long _test_start_time = 0;
	private PageMetricSetDefinition _set_def;
	/**
	 * The array spans indexes 0 to 151. Only the slots assigned in the constructor hold column
	 * indexes; the rest stay -1.
	 */
	private int[] _metric_index = new int[152];
}
