/*
 * Picks the user counts at which the test held steady. It counts how many accepted test-summary
 * samples fall at each distinct TOTAL_USERS value within the test duration, keeps the configured
 * number of counts that have the most samples, and returns them as single-count levels in
 * increasing user order. Samples with zero users are ignored, and the first sample past the end of
 * the duration stops the scan.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisContext;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PlateauUserLevelSelector extends UserLevelSelector
{
    /**
     * Upper bound on the levels returned; fewer are returned when fewer distinct user counts were
     * seen.
     */
    private long _number_steps;
    
    public PlateauUserLevelSelector(long number_steps)
    {
        _number_steps = number_steps;
    }

    @Override
    public List<UserLevel> getLevels(LoadtestResult result)
    {
        // measure the test duration
        long test_duration = result.getStopTime() - result.getStartTime();
        if(result.getAnalysisSettings().isIgnoreRampdownInUserAnalysisEnabled())
            test_duration = result.getRampdownTime() - result.getStartTime();
        
        // select the steps with the largest number of samples
        TestSummaryMetricDefinition summary_def = result.getDefinition().getTestSummaryDefinition();
        IMetricSet set = result.getMetricSetMap().getSet(summary_def.getSetId());        
        // A fresh UserLevelSamples built from the user count is used as the lookup key, so the
        // stored instance, whose _samples is incremented, must compare equal to it by user count.
        HashMap<UserLevelSamples,UserLevelSamples> levels = new HashMap<UserLevelSamples,UserLevelSamples>();
        int users_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        int time_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        if(users_index == -1)
        {
            Debug.log.out("SingleUserLevelSelector.getLevels() - can't find TOTAL_USERS metric?");
            return new ArrayList<UserLevel>();
        }
        
        LoadtestAnalysisFilter filter = result.getAnalysisFilter();
        Number time;
        Number users;
        UserLevelSamples user_level;
        for(ISample sample : set.getSampleList())
        {
            if(filter.acceptSample(summary_def, set, sample, LoadtestAnalysisContext.USER_LEVEL) == false)
                continue;
            
            time = (Number)sample.getMetric(time_index);
            // Uses break rather than continue, so samples are taken to be in time order and
            // nothing after the first late sample is counted.
            if(time.longValue() > test_duration)
                break;
            
            users = (Number)sample.getMetric(users_index);
            if(users.intValue() > 0)
            {
                user_level = levels.get(new UserLevelSamples(users.intValue()));
                if(user_level == null)
                {
                    UserLevelSamples new_level = new UserLevelSamples(users.intValue());
                    levels.put(new_level, new_level);
                }
                else
                    user_level._samples++;
            }
            else
            {
                // we ignore datapoints when there are no users running
            }
        }
        
        // grab the x number of steps we were told to evaluate
        List<UserLevelSamples> user_levels = new ArrayList<UserLevelSamples>(levels.values());
        // Sorting by decreasing sample count puts the longest-held counts first. For example,
        // counts 10:30, 20:30 and 15:2 with two steps keep 10 and 20, and the result is 10 then
        // 20.
        Collections.sort(user_levels, new UlsDecreasingSamplesComparator());
        // Prevents subList from going out of bounds when there are fewer distinct levels than
        // requested. For example, 5 requested and 3 found returns 3. The clamped value applies
        // to this call only.
        long number_steps = Math.min(_number_steps, user_levels.size());
        user_levels = user_levels.subList(0, (int)number_steps);
        
        // sort the users in increasing order
        Collections.sort(user_levels, new UlsIncreasingUsersComparator());
        
        List<UserLevel> levels_list = new ArrayList<UserLevel>();
        for(UserLevelSamples sorted_level : user_levels)
            levels_list.add(new UserLevel(sorted_level.getUsers()));
        
        return levels_list;
    }
}
