/*
 * Checks a single numeric duration metric against every DurationGoal over a run of samples,
 * failing as soon as one sample's value exceeds a goal's maximum. init resets the state and
 * analyze is called per sample. getResult then reports NOT_EVALUATED, PASSED or FAILED, and an
 * optional flag lets a run with no value count as a pass.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;

import java.util.List;

/**
 * Analyzer that takes in a MetricDefinition that corresponds to a single duration metric.
 *
 */
public class SimpleDurationGoalAnalyzer extends BaseAnalyzer
{
	public SimpleDurationGoalAnalyzer(MetricDefinition metricDef)
	{
		_metric_def = metricDef;
	}

	public SimpleDurationGoalAnalyzer(MetricDefinition metricDef, boolean null_passes)
	{//------------------------------------------
		_metric_def = metricDef;
		// When true, getResult returns PASSED for a run in which no value was found, because the
		// failed flag can only be set once a value is evaluated.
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

	//------------------------------------------
	public void init()
	//------------------------------------------
	{
		_failed = false;
		_evaluated = false;
	}

	//------------------------------------------
	public PerformanceAnalysisResult getResult()
	{//------------------------------------------
		if (!_evaluated && !_null_passes)
		{
			return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.NOT_EVALUATED);
		}
		else if (!_failed)
		{
			return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.PASSED);
		}
		else
		{
			return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.FAILED, _metric_def.getName());
		}
	}

	//------------------------------------------
	public void analyze(MetricSetDefinition def, Sample metrics, List<PerformanceGoal> goals)
	//------------------------------------------
	{
		// After one failure, the remaining samples are skipped until init is called.
		if (_failed) return;

		for (PerformanceGoal pg : goals)
		{
			if (pg instanceof DurationGoal)
			{
				DurationGoal dur_goal = (DurationGoal)pg;
				int idx = def.findDefinitionIndex(_metric_def);
				Object metric = metrics.getMetric(idx);
				if (metric == null) return;

				if (metric instanceof Number)
				{
					// intValue truncates a fractional value before the comparison: 1500.9 becomes
					// 1500 and passes a maximum of 1500, while 1501 fails.
					if ( ((Number)metric).intValue() > dur_goal.getMaxDuration())
					{
						_failed = true;
					}
					_evaluated = true;
				}
				else
				{
					throw new IllegalArgumentException(
							"Unexpected type encountered. Metric type is " + metric.getClass().getName() + ". Was expecting a number.");
				}
			}
		}
	}

	// evaluative state members
	private boolean _failed = false;
	private boolean _evaluated = false;
	private boolean _null_passes = false;

	// configuration members
	private MetricDefinition _metric_def;
}
