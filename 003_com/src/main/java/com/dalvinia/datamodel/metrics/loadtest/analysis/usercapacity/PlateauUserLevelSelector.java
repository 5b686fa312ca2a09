package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisContext;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Create X user-levels that have the most samples across the test.
 */
public class PlateauUserLevelSelector extends UserLevelSelector
{
    
    /**
     * The field is not changed by getLevels(); each call clamps a local copy to the levels found,
     * so later calls are not limited by an earlier result.
     */
    private long _number_steps;

    /**
     * 
     * @param number_steps_leading_to_plateau - the maximum number of user levels the plateau contains
     */
    public PlateauUserLevelSelector(long number_steps_leading_to_plateau)
    {
        _number_steps = number_steps_leading_to_plateau;
    }

    
    @Override
    public List<UserLevel> getLevels(LoadtestResult result)
    {
        // Times are measured in milliseconds from the test start. Sample elapsed times are
        // compared against this range.
        final long test_duration_millisec = result.getStopTime() - result.getStartTime();
        
        // optionally exclude the rampdown from the user-level table
        long end_time = test_duration_millisec;
        // When enabled, samples taken after rampdown begins are dropped. Otherwise the whole test
        // duration is used.
        if (result.getAnalysisSettings().isIgnoreRampdownInUserAnalysisEnabled()) {
            end_time = result.getRampdownTime() - result.getStartTime();
        }
        
        // access the "basic" user metric set
        TestSummaryMetricDefinition tsmd = result.getDefinition().getTestSummaryDefinition();
        MetricSet users_metric_set = result.getMetricSetMap().getSet(tsmd.getSetId());
        
        // we'll be extracting counts of users and counts of elapsed time.
        Map<UserLevelSamples, UserLevelSamples> iregs = new HashMap<UserLevelSamples, UserLevelSamples>();
        final int i_users     = tsmd.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        final int i_time      = tsmd.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        // Without a user-count column no levels can be chosen, so the result is an empty list.
        if (i_users == -1) {
            Debug.log.out("SingleUserLevelSelector.getLevels() - can't find TOTAL_USERS metric?");
            return new ArrayList<UserLevel>();
        }
        
        // get the test-specific sample filter
        LoadtestAnalysisFilter filter = result.getAnalysisFilter();

        // organize user-level samples and counts
        for (Sample s : users_metric_set.getSampleList()) {
            // Filtered samples are skipped before the time check, so they cannot end the scan.
            boolean included = filter.acceptSample(tsmd, users_metric_set, s, LoadtestAnalysisContext.USER_LEVEL);
            if (!included) {
                continue; // skip filtered samples
            }
            
            Number time = (Number)s.getMetric(i_time);
            // The scan ends at the first accepted sample past end_time. This relies on samples
            // being ordered by elapsed time.
            if (time.longValue() > end_time) {
                break; // skip ramdown-- assumption: samples are sorted by elasped time from test-start
            }
            
            Number users = (Number)s.getMetric(i_users);

            // Samples with zero or negative users are not counted toward any level.
            if (users.intValue() > 0) {  // skip samples without users
                // The lookup key is a probe built from the user count alone, so matching relies on
                // that count.
                UserLevelSamples samples_counter = iregs.get(new UserLevelSamples(users.intValue()));
                if (samples_counter == null) {
                    samples_counter = new UserLevelSamples(users.intValue());
                    iregs.put(samples_counter, samples_counter);
                }
                else {
                    // Only repeat samples increment the count here; the first sample for a level
                    // sets its starting count through the constructor.
                    ++samples_counter._samples;
                }
            }
        }
        
        // convert the plateau hash to a list
        List<UserLevelSamples> uls = new ArrayList<UserLevelSamples>(iregs.values());

        // sort by decreasing number of samples
        Collections.sort(uls, new UlsDecreasingSamplesComparator());

        // keep the x user-levels that have the most samples
        final long number_steps = Math.min(_number_steps, uls.size());
        // Keeps the levels with the most samples. For example, with sample counts {10 users: 5,
        // 20: 12, 30: 8} and 2 steps, it keeps 20 and 30; the next sort orders them as [20, 30].
        uls = uls.subList(0, (int)number_steps);

        // sort the x user levels increasing by number
        Collections.sort(uls, new UlsIncreasingUsersComparator());
        
        // convert to regular list
        List<UserLevel> levels = new ArrayList<UserLevel>();
        for (UserLevelSamples ulia : uls) {
            levels.add(new UserLevel(ulia.getUsers()));
        }

        // Returns at most the number of steps, in increasing order of user count. The list is
        // empty if no accepted sample had users.
        return levels;
    }
}
