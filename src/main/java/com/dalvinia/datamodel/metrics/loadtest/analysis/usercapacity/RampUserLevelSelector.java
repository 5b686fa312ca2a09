/*
 * Splits a ramping test's user range into consecutive user-count bands. The number of bands is the
 * configured count capped by the whole minutes of test time, with at least one. Only bands for
 * which the result has a sample are returned. When start users differ from the per-step increase,
 * the initial burst from 1 to start users forms its own first band and the rest of the range is
 * divided over the remaining bands.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.trainer.model.VUProfileStep;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.util.Duration;

import java.util.ArrayList;
import java.util.List;

public class RampUserLevelSelector extends UserLevelSelector
{
    private VUProfileStep _vu_config;
    private int _number_intervals;
    
    public RampUserLevelSelector(VUProfileStep vu_config, int number_intervals)
    {
        _vu_config = vu_config;
        _number_intervals = number_intervals;        
    }

    @Override
    public List<UserLevel> getLevels(LoadtestResult result)
    {
        // measure the test duration
        long test_duration = result.getStopTime() - result.getStartTime();
        if(result.getAnalysisSettings().isIgnoreRampdownInUserAnalysisEnabled())
            test_duration = result.getRampdownTime() - result.getStartTime();
        int num_minutes = (int)new Duration(test_duration, Duration.Unit.MILLISECONDS).getValue(Duration.Unit.MINUTES);
        // No more intervals than whole minutes of test time, but always at least one.
        int number_intervals = Math.max(1, Math.min(_number_intervals, num_minutes));
        
        int max_users = result.getMaxUsers();
        boolean uneven_ramp = false;        
        int start_users = _vu_config.getIncreaseUsers();
        if(start_users != _vu_config.getStartUsers())
        {
            uneven_ramp = true;
            start_users = _vu_config.getStartUsers();
        }
        
        // A zero or negative change means the maximum never rose above the starting users, so
        // there is nothing to split.
        int users_change = max_users - start_users;
        List<UserLevel> levels_list = new ArrayList<UserLevel>();
        
        if(users_change <= 0)
        {
            // no ramp: treat the whole range of users as a single level
            levels_list.add(new UserLevel(1, max_users));
            return levels_list;
        }
        
        int interval_start = 1;
        int interval_end = 0;
        int interval_num = 0;

        UserLevel user_level;
        float interval = 0;
        
        if(uneven_ramp)
        {
            // we handle the initial start users count as a special case
            interval_end = start_users;
            interval_num++;
            
            user_level = new UserLevel(interval_start, interval_end);
            if(result.hasSampleFor(user_level))
                levels_list.add(user_level);
            
            // re-calculate the interval amount to account for users loaded in that first initial burst
            interval = ((float)(max_users - start_users) / (float)Math.max(1, number_intervals - 1));
        }
        else
            interval = ((float)(max_users) / (float)number_intervals);
        
        while(interval_end < max_users)
        {
            interval_start = (interval_end + 1);
            interval_end = start_users + (int)(interval_num * interval);
            // When interval is below one user, the computed end can fall at or before the start;
            // forcing it past the start keeps each band at least two counts wide and keeps the
            // loop advancing.
            if(interval_end <= interval_start)
                interval_end = interval_start + 1;   
            
            interval_num++;
            
            user_level = new UserLevel(interval_start, interval_end);
            if(result.hasSampleFor(user_level))
                levels_list.add(user_level);
        }
        
        return levels_list;
    }    
}
