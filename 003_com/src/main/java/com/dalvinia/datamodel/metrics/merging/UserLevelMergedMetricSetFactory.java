/*
 * Builds a metric set holding one merged sample per user level. For each level, the test-summary
 * samples whose total-user count falls in that level and that pass the analysis filter are matched
 * by elapsed time to samples of the given set, and the matches are merged serially. If the
 * result's own filter yields nothing, the build runs again with a default LoadtestAnalysisFilter.
 * The user-level list is instance state that a build may narrow, which changes later calls on the
 * same factory.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisContext;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.renderers.ElapsedTimeRenderer;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.util.ArrayList;
import java.util.List;

public class UserLevelMergedMetricSetFactory
{
    /**
     * Not final: buildSamples may replace it with the levels that produced data.
     */
    private List<UserLevel> _user_levels;

    
    public UserLevelMergedMetricSetFactory(List<UserLevel> user_levels)
    {
        _user_levels = user_levels;
    }


    public MetricSet createMergedMetricSet(MetricSetDefinition definition, MetricSet sets,
                                           LoadtestResult result)
    {
        MetricSet ret = new MetricSet(definition);
        // Samples are added in user-level order rather than time order, so ordering enforcement is
        // switched off.
        ret.setSampleOrderingEnforced(false);
        // The mergers are built once with MERGE_SERIAL and shared by both passes.
        SampleMerger sample_merger = new SampleMerger(definition,
                                                      MetricMergerFactory
                                                      .createMergers(definition,
                                                                     MetricMergerFactory.MergeType
                                                                     .MERGE_SERIAL));

        buildSamples(definition, sets, result, ret, sample_merger,  result
                .getAnalysisFilter());

        // If no samples were found, try again without filtering
        if (ret.getNumberSamples() == 0)
        {
            // This second pass runs only when the first added nothing, so it fills the same
            // still-empty set.
            buildSamples(definition, sets, result, ret, sample_merger,  new
                    LoadtestAnalysisFilter());
        }
        return ret;
    }


    private void buildSamples(MetricSetDefinition definition, MetricSet sets, LoadtestResult
            result, MetricSet ret, SampleMerger sample_merger, LoadtestAnalysisFilter filter)
    {
        // Levels are appended in the same order as their samples are added to ret.
        List<UserLevel> data_available = new ArrayList<UserLevel>();
        for (UserLevel level : _user_levels)
        {
            Sample new_sample = buildSample(level, definition, sets, result, sample_merger, filter);
            if (new_sample != null)
            {
                ret.addSample(new_sample);
                data_available.add(level);
            }
        }
        // When some levels produced data, this replaces the field, so later calls see only those
        // levels. The list given to addMetric lines up one to one, in order, with the samples
        // added to ret.
        if (!data_available.isEmpty() && data_available.size() != _user_levels.size())
        {
            // Keep only the user levels that produced a sample
            _user_levels = data_available;
        }
        // This is called even when no level produced data, with an empty list.
        definition.addMetric(PredefinedMetricDefinition.USER_LEVEL, ret, data_available);
    }


    private Sample buildSample(UserLevel level, MetricSetDefinition definition,
                               MetricSet sets, LoadtestResult result,
                               SampleMerger sample_merger, LoadtestAnalysisFilter filter)
    {
        ArrayList<Sample> valid_samples = new ArrayList<Sample>();
        // The summary definition, its column indexes and its set are looked up again for each
        // level.
        MetricSetDefinition results_def = result.getDefinition().getTestSummaryDefinition();
        int total_users_idx = results_def.findDefinitionIndex(PredefinedMetricDefinition
                                                                      .TOTAL_USERS);
        int elapsed_time_idx = results_def.findDefinitionIndex(PredefinedMetricDefinition
                                                               .ELAPSED_TIME);
        MetricSet result_sets = result.getMetricSetMap().getSet(results_def.getSetId());


        // Every summary sample is scanned for every level, so the work grows as levels times
        // summary samples.
        for (int x = 0; x < result_sets.getNumberSamples(); x++)
        {
            try
            {
                Sample sample = result_sets.getSample(x);
                // Unboxing requires an Integer; a null or another type throws, which the catch
                // below logs before the sample is skipped.
                int user_value = (Integer)sample.getMetric(total_users_idx);
                if (level.contains(user_value) &&
                    filter.acceptSample(definition, sets, sample,
                                        LoadtestAnalysisContext.USER_LEVEL))
                {

                    Object elapsed_time = sample.getMetric(elapsed_time_idx);
                    // When sets is the summary set itself, the summary sample is used directly.
                    // Otherwise the sample in sets with the same elapsed time is looked up, using
                    // the index from definition rather than from the summary layout.
                    if (result_sets != sets)
                    {
                        int time_idx = definition.findDefinitionIndex(
                                                     PredefinedMetricDefinition.ELAPSED_TIME);
                        sample = sets.findSample(time_idx, elapsed_time);
                    }
                    if (sample == null)
                    {
                        // A missing match is logged only when the debug property is on; otherwise
                        // it is skipped silently.
                        if (_debug_missing_samples)
                        {
                            Debug.log.out("UserLevelMergedMetricSetFactory" +
                                          ".buildSample() - Could not find sample " +
                                          "with time " +
                                          ElapsedTimeRenderer.INSTANCE
                                          .render(elapsed_time, PlainContext.INSTANCE) +
                                          " in metric set " + definition);
                        }
                    }
                    else
                    {
                        valid_samples.add(sample);
                    }
                }
            }
            catch (Exception e)
            {
                // An exception skips only this summary sample; the message does not include the
                // exception.
                Debug.log.out("UserLevelMergedMetricSetFactory.buildSample() - missing sample ");
            }
        }
        // A level without any match returns null, so buildSamples adds no sample for it.
        if (valid_samples.size() > 0)
        {
            return sample_merger.mergeSamples(valid_samples.toArray(new Sample[valid_samples
                    .size()]));
        }
        return null;
    }

    
    /**
     * Read once when the class is initialised, from the named debug property.
     */
    protected static boolean _debug_missing_samples =
        DebugProperties.getDebugState("UserLevelMergedMetricSetFactory.missing_samples");
}
