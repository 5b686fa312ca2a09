package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.collection.TestSummaryMetricAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

import java.util.ArrayList;
import java.util.Collection;

public class RecordErrorEvent extends LockedMetricEvent {

	protected final PlaybackError _error;
	private final LiveMetricService _test_service;

	public RecordErrorEvent(SaveSchedulingPriority save_priority, PlaybackError error, LiveMetricService service) {
		super(save_priority);
		_error = error;
		_test_service = service;
	}

	@Override
	protected void runLocked() {
		super.runLocked();
		// Uses the service given at construction, or the instance active at run time when that was
		// null.
		recordError(getService().getTest(), _error);
	}

	/**
	 * Stores the error in the test summary set of the given test.
	 *
	 * @return false when the results are not configured to store errors or the sample could not be added
	 */
	public static boolean recordError(LoadtestResult test, com.aldelix.util.Error error) {

		boolean added = true;
		TestSummaryMetricDefinition mdef = test.getDefinition().getTestSummaryDefinition();
		MetricSet target_set = test.getMetricSetMap().getSet(mdef.getSetId());

		final int error_list_pos = mdef.findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
		// Without an ERROR_LIST metric, nothing is stored and false is returned.
		if (error_list_pos < 0) {
			Debug.log.out("RecordEngineErrorEvent - test results not configured to store errors");
			return false;
		}

		Sample sample = TestSummaryMetricAccumulator.createEmptySample(test);

		// only a new pseudo-sample gets added to the set; an existing sample is updated in place
		boolean add_sample = true;

		final int sub_elapsed_time_pos = mdef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		// Without an elapsed-time metric, the error always goes into a new pseudo-sample.
		if (sub_elapsed_time_pos >= 0) {
			sample.setMetric(sub_elapsed_time_pos, error.getTime());

			// store the error in the existing sample at or before the error's time, if there is one
			int index = target_set.findIndexFor(sample);
			// -1 means no sample lies at or before the error's time. Other negative results encode
			// an insertion point as ~pos, so ~index - 1 is the sample just before it. For example,
			// -4 becomes 3 - 1 = 2.
			if (index != -1) {
				if (index < 0)
					index = ~index - 1;
				sample = target_set.getSample(index);
				add_sample = false;
			} else {
				Debug.log.out(
						"RecordEngineErrorEvent - recording engine error without any prior samples to store it in, creating pseudo-sample");
			}
		}

		storeError(sample, error_list_pos, error);
		if (add_sample) {
			// Only adding a new sample can fail. An in-place update always returns true.
			added = target_set.addSample(sample);
		}
		return added;
	}

	private static void storeError(Sample sample, int error_list_pos, com.aldelix.util.Error error) {
		@SuppressWarnings("unchecked")
		Collection<com.aldelix.util.Error>  errors = (Collection<com.aldelix.util.Error>) sample.getMetric(error_list_pos);

		int new_size = 1;
		if (errors != null) {
			// The existing collection is appended to in place. If it rejects additions, it is
			// copied into a new ArrayList sized current + 1.
			try {
				int current_size = errors.size();
				new_size = current_size + 1;

				errors.add(error);
				return;
			} catch (UnsupportedOperationException ex) {
				// we will recreate this metric
			}
		}

		// replace the existing metric w/ a new one
		Collection<com.aldelix.util.Error> replacement = new ArrayList<com.aldelix.util.Error>(new_size);

		if (errors != null)
			replacement.addAll(errors);
		// The replacement holds the old errors in order, followed by the new one.
		replacement.add(error);
		sample.setMetric(error_list_pos, replacement);
	}

	private LiveMetricService getService() {
		LiveMetricService service = _test_service;
		if (service == null)
			service = LiveMetricService.getActiveInstance();
		return service;
	}

}
