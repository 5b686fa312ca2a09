/*
 * Decides whether a required fraction of individual page durations meets the duration goals over a
 * run of samples. Between init and getResult, analyze is called once per sample, adding that
 * sample's durations to a running total and counting those within each DurationGoal's maximum.
 * getResult then compares the passing share with the constructor's fraction. Call init before each
 * run, or the counters keep growing across runs.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;

import java.util.List;

/**
 * The purpose of this analyzer is to determine if the minimum percent of page durations meet the goal
 *
 */
public class DetailedPageDurationAnalyzer extends BaseAnalyzer
{
	//----------------------------------------
	public DetailedPageDurationAnalyzer(float passPercent)
	{//----------------------------------------
		// A fraction rather than a percent: it is compared with passes divided by total, which
		// lies between 0 and 1. So 0.9 means nine in ten, and a value above 1 can never pass.
		_pass_percent = passPercent;
	}

	@Override
	public String getName()
	{
		return NumberUtil.formatFractionAsPercent1DecimalDigitOptional(_pass_percent) + " " + TextFactory.getText("of_Pages");
	}

	@Override
	public String getId()
	{
		return PredefinedMetricDefinition.PAGE_DURATION_DETAIL.getId();
	}

	//--------------------------------------------
	public void init()
	{//--------------------------------------------
		_passes = 0;
		_total = 0;
	}

	public PerformanceAnalysisResult getResult()
	{//--------------------------------------------
		// Without this guard, 0/0 in float gives NaN, the comparison below is false, and an empty
		// run would report FAILED instead of NOT_EVALUATED.
		if (_total == 0)
		{
			return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.NOT_EVALUATED);
		}
		
		// The passing share must reach the fraction: 200 durations at 0.9 need 180, and 15 at
		// 0.9 need 14. The share is compared, not a rounded-up product, as the float product
		// can exceed a whole count (25 at 0.6 gives 15.000001, asking for 16).
		if ((float)_passes / _total >= _pass_percent)
		{
			return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.PASSED);
		}
		else
		{
			return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.FAILED,
					PredefinedMetricDefinition.PAGE_DURATION_DETAIL.getName());
		}
	}

	//----------------------------------------
	public void analyze(MetricSetDefinition def, Sample metrics, List<PerformanceGoal> goals)
	{//----------------------------------------
		for (PerformanceGoal pg : goals)
		{
			if (pg instanceof DurationGoal)
			{
				DurationGoal dur_goal = (DurationGoal)pg;
				int idx = def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
				Object metric = metrics.getMetric(idx);
				// A sample without the detail metric ends analysis of that sample, skips any later
				// goals and leaves both counters unchanged.
				if (metric == null) return;

				if (!(metric instanceof DurationDetailMetric))
					throw new IllegalArgumentException(
							"Expect the PAGE_DURATION_DETAIL to be a DurationDetailMetric.  It is: " + metric.getClass().getName());
				DurationDetailMetric detail_metric = (DurationDetailMetric)metric;
				// Each DurationGoal in the list adds the whole array again, so two duration goals
				// count every duration twice, once against each maximum.
				_total += detail_metric._duration.length;
				for (int dur : detail_metric._duration)
				{
					// A duration equal to the maximum passes: with a maximum of 2000, 2000 counts
					// and 2001 does not.
					if (dur <= dur_goal.getMaxDuration())
					{
						_passes += 1;
					}
				}
			}
		}
	}

	private float _pass_percent;
	private int _passes = 0;
	private int _total = 0;
}
