/*
 * Judges whether a sample's failure-rate metric stays at or under the maximum rate of each
 * FailureRateGoal in the supplied list. Callers reset the state with init, feed samples through
 * analyze, then read getResult or isCapacitySupported. The two flags carry the verdict between
 * those calls. A single rate above a goal latches the failure until the next init.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;

import java.util.List;

/**
 * Checks a metric to see if it exceeds a maximum rate. The rate values come from the FailureRateGoal.
 */
public class FailureRateAnalyzer extends BaseAnalyzer
{
  /**
   * Set once any sample exceeds a goal's rate, and only init clears it, so later passing samples
   * cannot undo a failure.
   */
  private boolean _failed = false;
  /**
   * True once at least one numeric value was compared against a goal; a missing column leaves it
   * false.
   */
  private boolean _evaluated = false;
  private MetricDefinition _metric_def;

  public FailureRateAnalyzer(MetricDefinition def_to_check)
  {
    _metric_def = def_to_check;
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
    if (!_evaluated)
      return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.NOT_EVALUATED);
    if (!_failed)
      return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.PASSED);
    return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.FAILED, getName());
  }

  public boolean isCapacitySupported()
  {
    // Also true when nothing was evaluated, since only a failure makes this false.
    return !_failed;
  }

  public boolean isItemEvaluated()
  {
    return _evaluated;
  }

  public void analyze(MetricSetDefinition target_perf_data_def, ISample sample, List<PerformanceGoal> goals)
  {
    if (_failed) // Don't bother analyzing unless it can pass
      return;

    for (PerformanceGoal pgoal : goals)
    {
      if (!(pgoal instanceof FailureRateGoal))
        continue;
      FailureRateGoal goal = (FailureRateGoal) pgoal;

      Object metric_obj = sample.getMetric(target_perf_data_def.findDefinitionIndex(_metric_def));
      // A missing value ends the goal loop for this sample without marking it evaluated.
      if (metric_obj == null) // Column not present or strange error
        break;

      if (!(metric_obj instanceof Number))
        throw new IllegalArgumentException("Unexpected type encountered. Metric type is " + metric_obj.getClass().getName() + ". Was expecting a number.");

      _evaluated = true;
      Number failure_rate = (Number) metric_obj;
      // A rate equal to the maximum passes: with a max of 2, a rate of 2 keeps passing while 2.5
      // fails.
      if (failure_rate.floatValue() > goal.getMaxRate())
        _failed = true;
    }
  }
}
