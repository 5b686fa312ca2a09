package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a merger for lists of Error objects.
 */
public class ErrorListMerger
implements MetricMerger
{
	/**
	 * Merges lists of Error objects from source samples into specified target sample. An error
	 * is recognized as a data element where the metric at the specified index is a List. The
	 * merging will not be attempted if nobody reports errors, the existing list will be used if
	 * only one sample reports errors, and a new list will be created if more than one sample
	 * reports errors.
	 */
	public void mergeMetric(int metric_index, ISample[] source_samples, ISample target_sample, MetricSetDefinition set_def)
	{
		int total_errors = 0;
		int num_lists = 0;
		List<Error> one_list = null;

		for (ISample sample : source_samples)
		{
			@SuppressWarnings("unchecked")
			List<Error> errors = (List<Error>) sample.getMetric(metric_index);
			if (errors == null) continue;
			// Empty lists still count toward num_lists. One non-empty list plus one empty list
			// therefore builds a new list.
			total_errors += errors.size();
			num_lists++;
			one_list = errors;
		}

		// With no errors, the target metric is left as it was, even when empty lists were
		// reported.
		if (total_errors == 0) return;
		if (num_lists == 1)
		{
			// The single source's list object goes to the target as is, without building a new
			// list.
			target_sample.setMetric(metric_index, one_list);
			return;
		}

		// Errors are appended in source order, and the list is sized to hold all of them.
		List<Error> new_list = new ArrayList<Error>(total_errors);
		for (ISample sample : source_samples)
		{
			@SuppressWarnings("unchecked")
			List<Error> errors = (List<Error>) sample.getMetric(metric_index);
			if (errors == null) continue;
			for (Error error : errors) new_list.add(error);
		}
		target_sample.setMetric(metric_index, new_list);
	}
}
