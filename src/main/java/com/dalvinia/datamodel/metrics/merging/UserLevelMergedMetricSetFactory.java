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
 * Utility for turning an existing analysis set into one that operates at the granularity of
 * user levels. The metrics for that level are computed by merging over an arbitray set of
 * samples in a reference metric sets.
 */
public class UserLevelMergedMetricSetFactory
{
    /**
     * Constructor.
     */
    public UserLevelMergedMetricSetFactory(List<UserLevel> user_levels)
    {
        _user_levels = user_levels;
    }

    /**
     * Creates a metric set merged over user levels
     */
    public IMetricSet createMergedMetricSet(
        MetricSetDefinition set_def,                        // definition of set to which merged set belongs
        IMetricSet set,                                     // metric set to be merged
        LoadtestResult result)                              // result containing original set
    {
        IMetricSet new_set = new MetricSet(set_def);
        new_set.setSampleOrderingEnforced(false);

        SampleMerger merger = new SampleMerger(set_def,
            MetricMergerFactory.createMergers(set_def, MetricMergerFactory.MergeType.MERGE_SERIAL));

        LoadtestAnalysisFilter filter = result.getAnalysisFilter();

        // keep the full list of levels, since buildSamples() drops the levels without samples
        List<UserLevel> all_levels = _user_levels;
        // buildSamples may replace _user_levels with only the levels that produced a sample, so
        // all_levels is what the fallback restores.
        buildSamples(set_def, set, result, new_set, merger, filter);

        // An empty set means no level had a sample passing the filter. The second pass retries
        // every original level with a default filter and adds into the same set.
        if(new_set.getNumberSamples() == 0)
        {
            // apparently none of the samples passed the filter, probably the user level is too broad.
            // Although the filted should exclude a few of the first samples of the tes, we should still
            // fall back on creating a level with no filter.
            _user_levels = all_levels;
            buildSamples(set_def, set, result, new_set, merger, new LoadtestAnalysisFilter());
        }

        return new_set;
    }

    private void buildSamples(
        MetricSetDefinition set_def,
        IMetricSet set,
        LoadtestResult result,
        IMetricSet new_set,
        SampleMerger merger,
        LoadtestAnalysisFilter filter)
    {
        // Collects, in list order, only the levels that yielded a merged sample.
        List<UserLevel> levels_analyed = new ArrayList<UserLevel>();
        for (UserLevel level : _user_levels)
        {
            // build analysis sample to merge for this level
            ISample sample = buildSample(level, set_def, set, result, merger, filter);
            if (sample != null)
            {
                new_set.addSample(sample);
                levels_analyed.add(level);
            }
        }
        if (levels_analyed.size() != _user_levels.size())
        {
            // After this, _user_levels matches the samples in new_set one for one and in the same
            // order.
            _user_levels = levels_analyed;
        }
        // The user level metric is registered on every pass, with the levels that actually
        // produced samples.
        set_def.addMetric(PredefinedMetricDefinition.USER_LEVEL, new_set, _user_levels);
    }

    /**
     * Builds a sample that represents an individual user level.
     */
    private ISample buildSample(
        UserLevel level,                                    // user level for which to build sample
        MetricSetDefinition set_def,                        // definition of set to which merged set belongs
        IMetricSet set,                                     // metric set to be merged
        LoadtestResult result,                              // result containing original set
        SampleMerger merger,                                // merger to perform sample merging
        LoadtestAnalysisFilter filter)                      // filter to apply to this analysis
    {
        // A summary sample counts when its total users fall in the level and it passes the filter.
        // Returns null when no sample matches.
        ArrayList<ISample> samples_to_merge = new ArrayList<ISample>();

        MetricSetDefinition summary_def = result.getDefinition().getTestSummaryDefinition();
        int users_metric = summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        int time_metric = summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        IMetricSet summary_set = result.getMetricSetMap().getSet(summary_def.getSetId());

        for (int i = 0; i < summary_set.getNumberSamples(); i++)
        {
            try
            {
                // find set of samples for current user level
                ISample sample = summary_set.getSample(i);
                if (level.contains((Number)sample.getMetric(users_metric))
                    && filter.acceptSample(set_def, set, sample, LoadtestAnalysisContext.USER_LEVEL))
                {
                    Object time = sample.getMetric(time_metric);
                    // When the merged set is not the summary set itself, the matching sample is
                    // looked up by its elapsed time. The lookup yields null when no sample has
                    // that time.
                    if (summary_set != set)
                    {
                        sample = set.findSample(
                            set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME),
                            time);
                    }
                    if (sample == null)
                    {
                        if (_debug_missing_samples)
                        {
                            Debug.log.out("UserLevelMergedMetricSetFactory.buildSample() - Could not find sample with time "
                                + ElapsedTimeRenderer.INSTANCE.render(time,
                                    PlainContext.INSTANCE)
                                + " in metric set " + set_def);
                        }
                    }
                    else
                    {
                        samples_to_merge.add(sample);
                    }
                }
            }
            catch (Exception e)
            {
                // A failure on one summary sample is logged and only that sample is skipped. The
                // scan goes on with the next one.
                Debug.log.out("UserLevelMergedMetricSetFactory.buildSample() - missing sample ");
            }
        }

        // Levels without samples return null, and buildSamples drops them.
        if (samples_to_merge.size() <= 0)
        {
            // no samples found for this user level
            return null;
        }

        // merge these samples together into one analysis sample
        return merger.mergeSamples(samples_to_merge.toArray(new ISample[samples_to_merge.size()]));
    }

    private List<UserLevel> _user_levels;
    protected static boolean _debug_missing_samples =
    DebugProperties.getDebugState("UserLevelMergedMetricSetFactory.missing_samples");
}
