/*
 * Checks a numeric duration metric in each sample against the maximum of every DurationGoal in the
 * list, latching a failure once any value exceeds it. State flows from init through repeated
 * analyze calls to getResult, shared through the failed and evaluated flags. The null_passes
 * option turns the not-evaluated outcome into a pass for a metric that never appeared.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;

import java.util.List;

/**
 * Checks a metric to see if it exceeds a max duration defined by the goal
 */
public class SimpleDurationGoalAnalyzer extends BaseAnalyzer
{
  private boolean _failed = false;
  private boolean _evaluated = false;
  /**
   * When true, getResult reports PASSED even if no sample ever supplied a value; init does not
   * reset it.
   */
  private boolean _null_passes = false;
  private MetricDefinition _metric_def;

  /**
   * Keeps null_passes false, so a metric that never appears is reported as NOT_EVALUATED.
   */
  public SimpleDurationGoalAnalyzer(MetricDefinition def_to_check)
  {
    _metric_def = def_to_check;
  }

  public SimpleDurationGoalAnalyzer(MetricDefinition def_to_check, boolean null_passes)
  {
    _metric_def = def_to_check;
    _null_passes = null_passes;
  }

  public String getName()
  {
    return _metric_def.getName();
  }

  public String getId()
  {
    return _metric_def.getId();
  }

  public void init()
  {
    _failed = false;
    _evaluated = false;
  }

  public PerformanceAnalysisResult getResult()
  {
    // With null_passes set and nothing evaluated, _failed is still false, so control falls through
    // to PASSED.
    if (!_evaluated && !_null_passes)
      return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.NOT_EVALUATED);
    if (!_failed)
      return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.PASSED);
    return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.FAILED, _metric_def.getName());
  }

  public void analyze(MetricSetDefinition target_perf_data_def, ISample sample, List<PerformanceGoal> goals)
  {
    if (_failed) // Don't bother analyzing unless it can fail
      return;

    for (PerformanceGoal pgoal : goals)
    {
      if (!(pgoal instanceof DurationGoal))
        continue;
      DurationGoal goal = (DurationGoal) pgoal;

      Object metric_obj = sample.getMetric(target_perf_data_def.findDefinitionIndex(_metric_def));
      // Leaves the sample unevaluated, and returning skips any remaining goals for this sample.
      if (metric_obj == null) // Column not present or strange error
        return;

      if (!(metric_obj instanceof Number))
        throw new IllegalArgumentException("Unexpected type encountered. Metric type is " + metric_obj.getClass().getName() + ". Was expecting a number.");

      Number avg_dur = (Number) metric_obj;
      // The value is truncated before comparison, so 1500.9 against a max of 1500 becomes 1500 and
      // passes, while 1501 fails.
      if (avg_dur.intValue() > goal.getMaxDuration())
        _failed = true;

      _evaluated = true;
    }

  }
}
