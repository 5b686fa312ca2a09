/*
 * Tests whether the average duration plus a chosen number of standard deviations stays within each
 * DurationGoal's maximum, reading both values from predefined columns of each sample. As in the
 * other analyzers, init clears the failed and evaluated flags, analyze accumulates them over
 * samples, and getResult turns them into NOT_EVALUATED, PASSED or FAILED. A failure is reported
 * under the standard-deviation metric's name and persists until init.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;

import java.util.List;

/**
 * Analyze standard deviation for the capacity level.
 */
public class StandardDeviationAnalyzer extends BaseAnalyzer
{
  private boolean _failed = false;
  private boolean _evaluated = false;
  /**
   * Localized label made of the Avg text, a plus sign, the multiplier and the Std_Dev text. It
   * also serves as the id, so analyzers with the same multiplier share an id.
   */
  private String _name;
  private int _num_std_deviations;

  public StandardDeviationAnalyzer(int num_std_deviations)
  {
    _num_std_deviations = num_std_deviations;
    _name = TextFactory.getText("Avg") + " + " + num_std_deviations + " " + TextFactory.getText("Std_Dev");
  }

  public String getName()
  {
    return _name;
  }

  public String getId()
  {
    return _name;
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
    return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.FAILED, PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION.getName());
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

      Object metric_avg = sample.getMetric(target_perf_data_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR));
      Object metric_std = sample.getMetric(target_perf_data_def.findDefinitionIndex(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION));
      // Both columns are required; if either is missing the sample is skipped and nothing is
      // marked evaluated.
      if (metric_avg == null || metric_std == null) // Column not present or strange error
        break;

      // The average must be exactly a Long, while the deviation may be any Number.
      if (!(metric_avg instanceof Long))
        throw new IllegalArgumentException("Expect the AVG_DUR to be a Long.  It is: " + metric_avg.getClass().getName());
      if (!(metric_std instanceof Number))
        throw new IllegalArgumentException("Expect the DURATION_STANDARD_DEVIATION to be a Long.  It is: " + metric_std.getClass().getName());

      long average = (Long) metric_avg;
      float std = ((Number) metric_std).floatValue();
      // The sum is computed in float and then cast: an average of 1000 with a deviation of 150.5
      // and a multiplier of 2 gives 1000 + 301.0, cast to 1301, which fails a max of 1300.
      int  avg_plus_std = (int) (average + (std * _num_std_deviations));
      if (avg_plus_std > goal.getMaxDuration())
        _failed = true;

      _evaluated = true;
    }
  }
}
