/*
 * Builds a metric set that holds one merged sample per user level. For each level it takes the
 * test-summary samples whose total-users value falls in that level and that the analysis filter
 * accepts. It maps them by elapsed time onto samples of the given set and merges them with a
 * SampleMerger. Levels that produce no sample are dropped, and the remaining level list is
 * attached to the set definition as the user-level metric. If filtering leaves the set empty, the
 * build runs again over the original levels with a default-constructed filter.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisContext;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.renderers.ElapsedTimeRenderer;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class to merges all of the details metrics for each user level
 * scenario with a single metric set.
 */
public class UserLevelMergedMetricSetFactory
{
	/**
	 * The caller's list is kept by reference; buildSamples never changes it, but it may point the
	 * field at a shorter list of the levels that produced samples.
	 */
	public UserLevelMergedMetricSetFactory(List<UserLevel> user_levels)
	{
		_user_levels = user_levels;
	}



	/**
	 * Creates the metric set.
	 */
	public IMetricSet createMergedMetricSet(MetricSetDefinition set_def, IMetricSet set, LoadtestResult result)
	{
		IMetricSet new_set = new MetricSet(set_def);
		new_set.setSampleOrderingEnforced(false);
		// The merger combines each level's matched samples into one, with a merger built for every
		// metric of set_def using the serial merge type.
		SampleMerger merger = new SampleMerger(set_def,
			MetricMergerFactory.createMergers(set_def, MetricMergerFactory.MergeType.MERGE_SERIAL));
		LoadtestAnalysisFilter filter = result.getAnalysisFilter();
		// Keeps the full level list, because the first pass may shrink _user_levels to only the
		// levels that matched.
		List<UserLevel> all_levels = _user_levels;
		buildSamples(set_def, set, result, new_set, merger, filter);

		// if there are no samples at the user level, then remove the filter
		if (new_set.getNumberSamples() == 0)
		{
			_user_levels = all_levels;
			// The retry restores every level and uses a new filter in place of the result's
			// filter; new_set is reused and is known to be empty here.
			buildSamples(set_def, set, result, new_set, merger, new LoadtestAnalysisFilter());
		}
		return new_set;
	}



	/**
	 * Adds one merged sample per productive level, in level order, so sample i of new_set lines up
	 * with entry i of the resulting _user_levels; the list is replaced only when some level
	 * yielded nothing.
	 */
	private void buildSamples(MetricSetDefinition set_def, IMetricSet set, LoadtestResult result, IMetricSet new_set,
		SampleMerger merger, LoadtestAnalysisFilter filter)
	{
		List<UserLevel> levels_analyed = new ArrayList<UserLevel>();

		for (UserLevel level : _user_levels)
		{
			ISample sample = buildSample(level, set_def, set, result, merger, filter);

			if (sample != null)
			{
				new_set.addSample(sample);
				levels_analyed.add(level);
			}
		}

		// if you need to remove a level from analysis
		if (levels_analyed.size() != _user_levels.size())
			_user_levels = levels_analyed;

		// now add it to the metrics
		set_def.addMetric(PredefinedMetricDefinition.USER_LEVEL, new_set, _user_levels);
	}



	/**
	 * Returns null when no summary sample of this level passes and can be matched, so the caller
	 * drops the level.
	 */
	private ISample buildSample(UserLevel level, MetricSetDefinition set_def, IMetricSet set, LoadtestResult result,
		SampleMerger merger, LoadtestAnalysisFilter filter)
	{
		ArrayList<ISample> samples_to_merge = new ArrayList<ISample>();

		// build the list of samples to merge into the existing series.
		MetricSetDefinition summary_def = result.getDefinition().getTestSummaryDefinition();
		// Both indexes are taken from the summary definition because the candidate samples are
		// read from the summary set.
		int users_metric = summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
		int time_metric = summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		IMetricSet summary_set = result.getMetricSetMap().getSet(summary_def.getSetId());
		// add all the samples that belong to the target merged metric set.
		for (int i = 0; i < summary_set.getNumberSamples(); i++)
		{
			try
			{
				ISample sample = summary_set.getSample(i);
				// The users value must be a Number or the cast throws, and the catch below then
				// skips just this sample.
				if (level.contains((Number) sample.getMetric(users_metric))
					&& filter.acceptSample(set_def, set, sample, LoadtestAnalysisContext.USER_LEVEL))
				{
					Object time = sample.getMetric(time_metric);
					// When set is not the summary set, the sample used is the one in set with the
					// same elapsed time; for a summary sample at time T, set's sample at T is
					// merged, and none found leaves sample null.
					if (summary_set != set)
					{
						sample = set.findSample(set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), time);
					}
					if (sample == null)
					{
						if (_debug_missing_samples)
						{
							Debug.log.out("UserLevelMergedMetricSetFactory.buildSample() - Could not find sample with time "
								+ ElapsedTimeRenderer.INSTANCE.render(time, PlainContext.INSTANCE) + " in metric set "
								+ set_def);
						}
					}
					else
					{
						samples_to_merge.add(sample);
					}
				}
			}
			catch (Exception ex)
			{
				// Any exception for one summary sample skips only that sample; the loop continues
				// with the next.
				Debug.log.out("UserLevelMergedMetricSetFactory.buildSample() - missing sample ");
			}
		}
		if (samples_to_merge.size() <= 0)
		{
			return null;
		}
		else
		{
			return merger.mergeSamples(samples_to_merge.toArray(new ISample[samples_to_merge.size()]));
		}

	}



	private List<UserLevel> _user_levels;

	/**
	 * Read once when the class loads; when on, every elapsed time without a matching sample in the
	 * target set is logged.
	 */
	protected static boolean _debug_missing_samples = DebugProperties
		.getDebugState("UserLevelMergedMetricSetFactory.missing_samples");
}// end UserLevelMergedMetricSetFactory
