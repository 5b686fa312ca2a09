package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.goals.PerformanceGoalSummary;
import com.dalvinia.datamodel.metrics.loadtest.analysis.goals.PerformanceGoalUserLevelSummary;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.awt.Color;

/**
 * Utility used during a UserCapacity2 analysis that contains the results
 * of the 2nd version of user capacity analysis.
 */
public class UserCapacity2AnalysisFacade extends MetricSetAnalysisFacade
{
  /**
   * Everything is computed here. The goal summary must be stored first because analyzeData reads
   * it.
   */
  public UserCapacity2AnalysisFacade(LoadtestAnalysisFacade test)
  {
    _goal_summary = test.getPerformanceGoalSummary();

    // The first call also fills the export titles.
    MetricSetDefinition set_def = getUsercapSetDefintion();
    IMetricSet set = analyzeData(set_def);
    setData(set_def, set);
  }

  private IMetricSet analyzeData(MetricSetDefinition set_def)
  {
    IMetricSet set = new MetricSet(set_def);

    PerformanceGoalUserLevelSummary all_passed = null;  // all goals passed
    PerformanceGoalUserLevelSummary highest_satisfied = null;  // some goals passed
    PerformanceGoalUserLevelSummary next_exceeded = null;  // 1+ goals failed

    boolean failure_found = false;

    // Later summaries override earlier ones, so the outcome depends on the order they arrive in.
    // _max_evaluated ends as the last one's level.
    for (PerformanceGoalUserLevelSummary goal_summary : _goal_summary.getUserlevelSummaries())
    {
      ISample sample = new Sample(set_def.getNumberDefinitions());

      UserLevel user_level = goal_summary.getUserLevel();

      // Column indexes must match the order of definitions added in getUsercapSetDefintion.
      sample.setMetric(0, user_level);
      sample.setMetric(1, goal_summary.getNumberItemsPassed());
      sample.setMetric(2, goal_summary.getNumberItemsFailed());
      sample.setMetric(3, goal_summary.getNumberItemsNotEvaluated());

      set.addSample(sample);

      if (goal_summary.getNumberItemsFailed() != 0)  // any failure
      {
        // Only the first failing level after the last clean level is kept. A later clean level
        // clears it, so the reported failure is never below that clean level.
        if (next_exceeded == null)  // next_exceeded can be cleared
        {
          next_exceeded = goal_summary;
          // failure_found is never reset, so all_passed freezes at the last clean level before the
          // first failure, while highest_satisfied keeps moving.
          failure_found = true;
        }
      }

      if (goal_summary.getNumberItemsFailed() == 0)  // no failures so far
      {
        if (goal_summary.getNumberItemsNotEvaluated() == 0)  // no uncertainty
        {
          if (failure_found == false) all_passed = goal_summary;
          highest_satisfied = goal_summary;
          next_exceeded = null;  // clear next_exceeded if it exists
        }
        else if (goal_summary.getNumberItemsPassed() > 0)  // some uncertainty
        {
          highest_satisfied = goal_summary;
        }
      }

      // set this way so that if it is a range will be the maximum (see UserLevel.getMaximum())
      _max_evaluated = user_level.getMaximum();
      // Example: range 40-60 gives 60, and exact level 50 has maximum -1, so it falls back to 50.
      if (_max_evaluated == -1) { _max_evaluated = user_level.getValue().intValue(); }
    }

    // 1. if all passed before any failure, then minimum capacity is at least all_passed
    // 2. if a higher level was satisfied, then maximum is highest_satisfied
    // 3. if a level exceeded goals and it was greater than minimum, it is the exceeded capacity

    if (all_passed == null)
    {
      // if we make it here then one of two things happened:
      // 1. goals exceeded at the very first increment (all_passed is
      //    null and highest_satisfied is null)
      // 2. some level was satisfied with uncertainty (all_passed is null
      //    and highest_satisfied is not null)

      if (highest_satisfied != null)
      { _max_capacity = highest_satisfied.getUserLevel(); }
    }
    else
    {
      // highest_satisfied is always non-null here because it is set with all_passed. Example:
      // levels 10 clean, 20 failing, 30 clean, 40 failing give "at least 10", "possibly 30", "less
      // than 40".
      _min_capacity = all_passed.getUserLevel();
      // When both name the same summary, _max_capacity stays null and no separate "possibly" line
      // appears.
      if (all_passed.equals(highest_satisfied) == false)
      { _max_capacity = highest_satisfied.getUserLevel(); }
    }

    if (next_exceeded != null)
    {
      // Without a minimum, the kept failing level is reported as is.
      if (_min_capacity == null) { _exceeded_capacity = next_exceeded.getUserLevel(); }
      else
      {
        // only show next_exceeded if it is greater than all_passed
        if (next_exceeded.getUserLevel().compareTo(_min_capacity) > 0)
        { _exceeded_capacity = next_exceeded.getUserLevel(); }
      }
    }

    return set;
  }

  /**
   * Precedence: minimum first, then maximum, then undetermined.
   */
  public String getEstimatedCapacity()
  {
    if (_min_capacity != null)
    { return TextFactory.getText("at_least") + " " + _min_capacity.toString(); }
    if (_max_capacity != null)
    { return TextFactory.getText("possibly") + " " + _max_capacity.toString(); }
    return TextFactory.getText("undetermined");
  }

  /**
   * The second line appears only when both exist; with no minimum, the maximum already shows in
   * the first line.
   */
  public boolean hasSecondCapacityLine() {
    if (_min_capacity == null || _max_capacity == null) return false;
    return true;
  }

  /**
   * Call only after hasSecondCapacityLine() returns true, or _max_capacity may be null.
   */
  public String getSecondCapacityLine() {
    return TextFactory.getText("possibly") + " " + _max_capacity.toString();
  }

  public boolean hasThirdCapacityLine() {
    if (_exceeded_capacity == null) return false;
    return true;
  }

  /**
   * Call only after hasThirdCapacityLine() returns true.
   */
  public String getThirdCapacityLine() {
    return TextFactory.getText("less_than") + " " + _exceeded_capacity.toString();
  }

  public String getMaximumUsersAnalyzed()
  {
    // This stays 0 when there were no user level summaries.
    return MetricRenderer.DEFAULT.render(_max_evaluated, PlainContext.INSTANCE);
  }

  public String getTotalGoals()
  {
    return MetricRenderer.DEFAULT.render(_goal_summary.getNumberGoals(), PlainContext.INSTANCE);
  }

  public String getPageGoals()
  {
    return MetricRenderer.DEFAULT.render(_goal_summary.getNumberPageGoals(), PlainContext.INSTANCE);
  }

  public String getTransactionGoals()
  {
    return MetricRenderer.DEFAULT.render(_goal_summary.getNumberTransactionGoals(), PlainContext.INSTANCE);
  }

  public String getTestGoals()
  {
    return MetricRenderer.DEFAULT.render(_goal_summary.getNumberTestGoals(), PlainContext.INSTANCE);
  }

  public MetricSetDefinition getUsercapSetDefintion()
  {
    // A new definition is built on every call, but the titles are cached from the first call only.
    MetricSetDefinition set_def = new MetricSetDefinition(0);

    set_def.addDefinition(PredefinedMetricDefinition.USER_LEVEL);
    set_def.addDefinition(getGoalsPassedDefinition());
    set_def.addDefinition(getGoalsFailedDefinition());
    set_def.addDefinition(getGoalsNotEvaluatedDefinition());

    if (_metric_export_titles == null)
    {
      _metric_export_titles = new String[set_def.getNumberDefinitions()];
      for (int i = 0; i < _metric_export_titles.length; i++)
      {
        _metric_export_titles[i] = set_def.getDefinition(i).getName();
      }
    }

    return set_def;
  }

  public String[] getMetricTitles() { return _metric_export_titles; }

  private static MetricDefinition getDefinition(
                 String name,
                 Color color,
                 boolean numeric,
                 MetricRenderer renderer)
  {
    // Text keys take the form "UserCapacityAnalysis2Facade.<name>.name" and ".desc", e.g.
    // "UserCapacityAnalysis2Facade.goals_passed.name". The prefix must match the text resources,
    // not this class name.
    return new CustomMetricDefinition(name,
                 TextFactory.getText(
                   "UserCapacityAnalysis2Facade." + name + ".name"
                 ),
                 TextFactory.getText(
                   "UserCapacityAnalysis2Facade." + name + ".desc"
                 ),
                 color,
                 numeric,
                 renderer
               );
  }

  public static MetricDefinition getGoalsPassedDefinition() {
    return getDefinition("goals_passed", null, true, MetricRenderer.DEFAULT);
  }

  public static MetricDefinition getGoalsFailedDefinition() {
    return getDefinition("goals_failed", null, true, MetricRenderer.DEFAULT);
  }

  public static MetricDefinition getGoalsNotEvaluatedDefinition() {
    return getDefinition("not_eval", null, true, MetricRenderer.DEFAULT);
  }

  private String[] _metric_export_titles;
  private PerformanceGoalSummary _goal_summary;

  private int _max_evaluated;

  private UserLevel _min_capacity;  // "at least x"
  private UserLevel _max_capacity;  // "possibly x"
  private UserLevel _exceeded_capacity;  // "less than x"
}
