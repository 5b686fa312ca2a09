package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;

import java.util.List;

/**
 * Checks the DurationDetail data in the page duration column to determine if a
 * particular percentile or greater of transactions pass.
 */
public class DetailedPageDurationAnalyzer extends BaseAnalyzer
{
  /**
   * A fraction, not a percent (for example 0.9). It is multiplied by the page count and formatted
   * as a fraction.
   */
  private float _pass_percent;
  private int _passes = 0;
  private int _total = 0;

  /**
   * @param pass_percent  The target percentage of pages that must pass the goal
   */
  public DetailedPageDurationAnalyzer(float pass_percent)
  {
    _pass_percent = pass_percent;
  }

  public String getName()
  {
    return NumberUtil.formatFractionAsPercent1DecimalDigitOptional(_pass_percent) + " " + TextFactory.getText("of_Pages");
  }

  public String getId()
  {
    return PredefinedMetricDefinition.PAGE_DURATION_DETAIL.getId();
  }

  public void init()
  {
    _passes = 0;
    _total = 0;
  }

  /**
   * Totals accumulate over every analyze() call since init(). With no page durations at all, the
   * result is NOT_EVALUATED rather than PASSED.
   */
  public PerformanceAnalysisResult getResult()
  {
    if (_total == 0)
      return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.NOT_EVALUATED);
    // The passing share must reach the fraction: 25 pages at 0.9 gives 22.5, so 23 passing pages
    // are needed. The share is compared, as a rounded-up float product can ask for one too many.
    boolean passed = (float)_passes / _total >= _pass_percent;
    if (passed)
      return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.PASSED);
    else
      return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.FAILED, PredefinedMetricDefinition.PAGE_DURATION_DETAIL.getName());
  }

  public void analyze(MetricSetDefinition target_perf_data_def, ISample sample, List<PerformanceGoal> goals)
  {
    for (PerformanceGoal pgoal : goals)
    {
      if (!(pgoal instanceof DurationGoal))
        continue;
      DurationGoal goal = (DurationGoal) pgoal;

      int def_idx = target_perf_data_def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
      Object duration_obj = sample.getMetric(def_idx);
      // Stops checking the remaining goals for this sample. Totals already added are kept.
      if (duration_obj == null) // Column not present or strange error
        break;
      if (!(duration_obj instanceof DurationDetailMetric))
        throw new IllegalArgumentException("Expect the PAGE_DURATION_DETAIL to be a DurationDetailMetric.  It is: " + duration_obj.getClass().getName());

      DurationDetailMetric dur = (DurationDetailMetric) duration_obj;
      // Every DurationGoal in the list adds this sample's durations again, so two duration goals
      // double both _total and the pass count.
      _total += dur._duration.length;
      for (int d : dur._duration)
      {
        // A duration equal to the goal's maximum counts as passing.
        if (d <= goal.getMaxDuration())
          _passes++;
      }
    }
  }
}
