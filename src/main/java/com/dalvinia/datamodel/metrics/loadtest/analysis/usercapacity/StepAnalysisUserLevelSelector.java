package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the user levels to which a load test should be filtered based
 * upon the plateaus in step mode.  The minimum and maximum user levels
 * encountered during each plateau become the evaluated user level
 * increments.
 */
public class StepAnalysisUserLevelSelector extends UserLevelSelector
{
  /**
   * Populates and returns a list to which the given load test result
   * should be filtered based upon a traditional step mode run.
   *
   * @param result the load test result to evaluate
   * @return the list of UserLevel elements evaluated in the given
   *   load test result
   */
  public List<UserLevel> getLevels(LoadtestResult result)
  {
    int period = result.getLoadProfile().getSamplePeriod();

    ArrayList<UserLevel> levels = new ArrayList<UserLevel>();

    List<IHumanReadableTestPlanStep> steps = result.getTestPlanSteps();

    for (IHumanReadableTestPlanStep step : steps)
    {
      // Only plateau steps produce user levels; ramp steps between them are skipped.
      if (step.isPlateau() == false) { continue; }

      // The step start is an offset from the test start, and the rampdown time is absolute. With
      // rampdown ignored, the first plateau that reaches rampdown ends the scan, so every later
      // plateau is dropped too.
      if (   (result.getStartTime() + step.getStartTimeMillis() + step.getDurationMillis() >= result.getRampdownTime())
          && result.getAnalysisSettings().isIgnoreRampdownInUserAnalysisEnabled()
         )
      { break; }

      MetricSetMap map = result.getMetricSetMap();
      MetricSetDefinition set_def = result.getDefinition().getTestSummaryDefinition();
      IMetricSet set = map.getSet(set_def.getSetId());

      int time_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
      int users_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);

      // These sentinels stay untouched when no sample fits inside the plateau, which the check
      // below relies on.
      int min_users = Integer.MAX_VALUE;
      int max_users = Integer.MIN_VALUE;

      // step start truncated to whole seconds
      long start_time = (step.getStartTimeMillis() / 1000) * 1000;

      // A sample counts only if its whole period lies inside the plateau. Example: period 5000,
      // start_time 12000, duration 60000 accepts sample starts 12000 through 67001.
      for (int i = 0; i < set.getNumberSamples(); i++)
      {
        ISample sample = set.getSample(i);

        Number start = (Number)sample.getMetric(time_index);

        if ((start.longValue() >= start_time) &&
            (start.longValue() + period - 1 <= start_time + step.getDurationMillis()))
        {
          int number_users = ((Number)sample.getMetric(users_index)).intValue();

          if (number_users < min_users) { min_users = number_users; }
          if (number_users > max_users) { max_users = number_users; }
        }
      }

      if (min_users == Integer.MAX_VALUE)
      {
        for (int i = 0; i < set.getNumberSamples(); i++)
        {
          ISample sample = set.getSample(i);

          long start = ((Number)sample.getMetric(time_index)).longValue();

          if ((start >= start_time) && (start + period - 1 <= start_time + step.getDurationMillis()))
          {
            int number_users = ((Number)sample.getMetric(users_index)).intValue();

            if (number_users < min_users) { min_users = number_users; }
            if (number_users > max_users) { max_users = number_users; }
          }
        }
      }

      // handle edge case where plateau is outside the data duration bounds
      if (min_users == Integer.MAX_VALUE || max_users == Integer.MIN_VALUE)
      { continue; }

      UserLevel new_level;

      // A plateau that held one user count becomes an exact level; otherwise it becomes a min-max
      // range.
      if (min_users == max_users) new_level = new UserLevel(min_users);
      else new_level = new UserLevel(min_users, max_users);

      // contains() uses UserLevel.equals, so plateaus that give the same level are listed once.
      if (levels.contains(new_level) == false) levels.add(new_level);
    }

    // if there were no plateaus in the test or every plateau had min/max
    // user levels outside the data duration, there will be nothing in the
    // levels set so we'll create a full set to analyze

    if (levels.size() == 0)
    { levels.add(new UserLevel(0, result.getMaxUsersToAnalyze())); }

    return levels;
  }
}
