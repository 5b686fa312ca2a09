package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * A MetricAccumulator implementation for collecting samples
 * of a page step within a Trainer test.
 */
public class PageMetricAccumulator implements MetricAccumulator
{
	/**
	 * Set up a PageMetricAccumulator to record samples for the created metrics
	 * defined by the indicated metric set definition, identified by
	 * that set's identifier. Use this with a PageStepMetricSetDefinition to
	 * collect summary or step level page data.
	 * @param set_def The PageStepMetricSetDefinition describing the page performance
	 * to be monitored and reported.
	 */
	public PageMetricAccumulator(PageStepMetricSetDefinition set_def)
	{
		_set_def = set_def;

		// Slots for metric ids not looked up below keep -1.
		Arrays.fill(_metric_index,-1);

		// Set up an easy-to-access index of information about the metrics,
		// keyed by predefined metric id
		_metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME] =
			_set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);

		_metric_index[PredefinedMetricDefinition.TYPE_COMPLETIONS] =
			_set_def.findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS);
		_metric_index[PredefinedMetricDefinition.TYPE_SUCCESSES] =
			_set_def.findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
		_metric_index[PredefinedMetricDefinition.TYPE_TOTAL_COMPLETIONS] =
			_set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
		_metric_index[PredefinedMetricDefinition.TYPE_FAILURES] =
			_set_def.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);

		_metric_index[PredefinedMetricDefinition.TYPE_SIZE_TOTAL] =
			_set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_TOTAL);
		_metric_index[PredefinedMetricDefinition.TYPE_SIZE_AVG] =
			_set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_AVG);
		_metric_index[PredefinedMetricDefinition.TYPE_AVG_SPEED] =
			_set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_SPEED);

		_metric_index[PredefinedMetricDefinition.TYPE_PAGE_DURATION_DETAIL] =
			_set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);

		// A detail builder exists only when the set has a detail column. Every later use checks
		// for null.
		if ( _metric_index[PredefinedMetricDefinition.TYPE_PAGE_DURATION_DETAIL] >= 0 )
			_duration_detail_builder = new DurationDetailBuilder();

		_duration_calc =
			LongSampleCalculator.createCalculator(_set_def,
						PredefinedMetricDefinition.MIN_DUR,PredefinedMetricDefinition.AVG_DUR,
						PredefinedMetricDefinition.MAX_DUR,PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);

		// Size is tracked only for PageMetricSetDefinition. Other step sets keep a null
		// _size_calc, and every use checks for it.
		if ( _set_def instanceof PageMetricSetDefinition ) {
			// Only average and total size are reported. Repeats, min and max are passed as null.
			_size_calc = new MinAveMaxCalculator(_set_def,null,null,
					PredefinedMetricDefinition.SIZE_AVG,null,PredefinedMetricDefinition.SIZE_TOTAL);
		} else {
			_size_calc = null;
		}

		_wait_calc = new AverageWaitTimeCalculator(_set_def);
		_success_fail_calc = new SuccessFailCompletionCalculator(_set_def,
				PredefinedMetricDefinition.COMPLETIONS,PredefinedMetricDefinition.TOTAL_COMPLETIONS,
				PredefinedMetricDefinition.SUCCESSES,PredefinedMetricDefinition.FAILURES, null,
				PredefinedMetricDefinition.FAILURE_RATE);

		if ( _debug ) {
			Debug.log.out("PageMetricAccumulator - setId="+set_def.getSetId()+", completions_index="+
					_metric_index[PredefinedMetricDefinition.TYPE_COMPLETIONS]+", total_completions_index="+
							_metric_index[PredefinedMetricDefinition.TYPE_TOTAL_COMPLETIONS]+"");
		}
	}

	public void setTestStartTime(long time) {
		_test_start_time = time;
	}
	/**
	 * Count when a subset of the page's resources are being impacted in parallel
	 * 
	 * @param start_time_NT The start time of the page measurement in nanoseconds
	 */
	public synchronized void startPage(long start_time_NT) {
		// The child is updated after this accumulator, while this lock is held.
		_wait_calc.resourceStartedAt(start_time_NT);

		if ( _child != null )
			_child.startPage(start_time_NT);
	}
	/**
	 * Count when some resources have been recorded as finished
	 * 
	 * @param pg_start_NT The time when the page measurement was started,
	 *    in nano seconds.
	 * @param pg_stop_NT The time when the page measurement was stopped,
	 *    in nano seconds.
	 * @param bytes The number of bytes reported for this page
	 * @param success True if the page is described as successful
	 * @param complete True if the page is complete
	 */
	public synchronized void finishPage(long pg_start_NT,long pg_stop_NT,long bytes,boolean success, boolean complete) {
		if (_debug) {
			Debug.log.out("PageMetricAccumulator.finishPage() - "+
					"setId="+_set_def.getSetId()+
					", complete="+complete+", success="+success+
					", duration="+((pg_stop_NT-pg_start_NT)/1000000L)+"ms");
		}
		// Wait time and success or failure are counted for every finished page. Duration, size and
		// detail are counted only for complete pages.
		_wait_calc.resourceFinishedAt(pg_start_NT,pg_stop_NT);
		_success_fail_calc.record(complete,success);

		// Keep track of the size distributions if the page load completed
		if ( complete ) {
			_duration_calc.recordDurationMs(pg_start_NT, pg_stop_NT);
			if ( _size_calc != null ) {
				_size_calc.record(bytes);
			}
			if ( _duration_detail_builder != null ) {
				/*
				 * Use a de-NanoTimed start time, and a nominal duration w.r.t. the test start time
				 * rather than the PNT() baseline.
				 */
				_duration_detail_builder.addDuration(
						System.currentTimeMillis()-_test_start_time-TimeUnit.NANOSECONDS.toMillis(pg_stop_NT-pg_start_NT),
						TimeUnit.NANOSECONDS.toMillis(pg_stop_NT-pg_start_NT));
			}
		}

		// The child sees the same event while this lock is held, so both accumulators stay in
		// step.
		if ( _child != null )
			_child.finishPage(pg_start_NT,pg_stop_NT,bytes,success,complete);
	}
	/**
	 * Return the measurements collected up until the specified
	 * sample time. The type and values of the returned sample
	 * will be based on the metric definitions provided at
	 * construction time.
	 * @param time The sample time indicating the time of day.
	 * @return A sample corresponding to the page metrics measured
	 * up until the time of the call.
	 */
	@Override
	public synchronized SampleIdWrapper extractSample(long time) {
		// Build this sample
		ISample sample = new Sample(_set_def.getNumberDefinitions());
		sample.setMetric(_metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME],time);

		_wait_calc.extract(sample);

		// Extract the averages
		if ( _success_fail_calc.getCompletions() > 0L ) {
			// Speed must be computed before extractAndReset clears the totals. It is bytes per
			// second: total bytes times 1000 over total duration in ms, so 300000 bytes over 1500
			// ms gives 200000. A zero duration total leaves speed unset. With no completions,
			// duration, size, speed and detail are all left unset for this period.
			int speed_column = _metric_index[PredefinedMetricDefinition.TYPE_AVG_SPEED];
			if ( speed_column >= 0 && _size_calc != null ) {
				long duration_total = _duration_calc.getTotalRecorded();
				if ( duration_total > 0L ) {
					sample.setMetric(speed_column,((_size_calc.getTotalRecorded()*1000L)/duration_total));
				}
			}

			_duration_calc.extractAndReset( sample );
			if ( _size_calc != null ) {
				_size_calc.extractAndReset( sample );
			}

			if ( _duration_detail_builder != null ) {
				if ( _duration_detail_builder.getNumberDurations() > 0 ) {
					sample.setMetric(_metric_index[PredefinedMetricDefinition.TYPE_PAGE_DURATION_DETAIL],_duration_detail_builder.buildMetric());
				}
			}
		}

		// This runs even with zero completions, so success and failure counts are reported every
		// period.
		_success_fail_calc.extractAndReset(sample);

		return new SampleIdWrapper(sample,_set_def.getSetId());
	}
	/**
	 * @return A PageMetricAccumulator that collects exactly the same
	 * measurements as this one. This is provided so clients can easily
	 * observe things as they happen.
	 */
	@Override
	public synchronized MetricAccumulator getChild() {
		return _child;
	}

	/**
	 * Change the child accumulator being used so that whenever this
	 * PageMetricsAccumulator records a new resource event, so will
	 * the indicated child.
	 * @param child The PageMetricsAccumulator that is to
	 * 'piggy-back' on this one.
	 */
	@Override
	public synchronized void setChild(MetricAccumulator child) {
		if ( child == null ) {
			_child = null;
		} else {
			if ( !(child instanceof PageMetricAccumulator) ) {
				throw new IllegalArgumentException("child must be instanceof PageMetricAccumulator, not a " + child.getClass().getName());
			}

			_child = (PageMetricAccumulator)child;
			// The child starts from this accumulator's current state, so its next sample covers
			// the same period.
			_child._wait_calc.copyStateFrom(_wait_calc);
			// Size state is copied only when the child tracks size.
			if ( _child._size_calc != null ) {
				_child._size_calc.copyStateFrom(_size_calc);
			}
			_child._duration_calc.copyStateFrom(_duration_calc);
			_child._success_fail_calc.copyStateFrom(_success_fail_calc);
			if (_duration_detail_builder != null) {
				// The child gets its own builder constructed from this one, so the two never share
				// one.
				_child._duration_detail_builder = new DurationDetailBuilder( _duration_detail_builder );
			}
			_child._test_start_time = _test_start_time;
		}
	}

	public PageStepMetricSetDefinition getSetDefinition() {
		return _set_def;
	}

	private DurationDetailBuilder _duration_detail_builder = null;

	// Metrics collection
	private final MinAveMaxCalculator _duration_calc;
	private final MinAveMaxCalculator _size_calc;
	private final AverageWaitTimeCalculator _wait_calc;
	private final SuccessFailCompletionCalculator _success_fail_calc;

	// One job is to report samples to the _child accumulator
	private PageMetricAccumulator _child = null;

	// When did the test start?
	private long _test_start_time = 0L;

	// Indexed by predefined metric id, holds the column of that metric
	// in a sample of this set. The default value is -1.
	private int[] _metric_index = new int[159];

	// The PageStepMetricSetDefinition describing the page performance
	// to be monitored and reported.
	private PageStepMetricSetDefinition _set_def;

	// Debugging tool
	private static boolean _debug = DebugProperties.getDebugState("PageMetricAccumulator.debug");
}
