/*
 * Checks one failure-rate metric against every FailureRateGoal over a run of samples. init clears
 * the state, and analyze is called per sample, setting the failed flag the first time a rate
 * exceeds a goal's maximum. getResult, isCapacitySupported and isItemEvaluated then read the
 * outcome.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;

import java.util.List;

/**
 * Pass/Fail analyzer for failure rate.
 *
 */
public class FailureRateAnalyzer extends BaseAnalyzer
{
	public FailureRateAnalyzer(MetricDefinition metricDef)
	{
		_metric_def = metricDef;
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
		if (!_evaluated)
		{
			return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.NOT_EVALUATED);
		}
		else if (!_failed)
		{
			return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.PASSED);
		}
		else
		{
			return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.FAILED, getName());
		}
	}

	//------------------------------------------
	public boolean isCapacitySupported()
	{//------------------------------------------
		// Returns true until a failure is seen, including before any sample has been evaluated;
		// isItemEvaluated tells those two cases apart.
		return !_failed;
	}

	//------------------------------------------
	public boolean isItemEvaluated()
	{//------------------------------------------
		return _evaluated;
	}

	//------------------------------------------
	public void analyze(MetricSetDefinition def, Sample metrics, List<PerformanceGoal> goals)
	{//------------------------------------------
		// A failure stays set until init, so once one sample fails, later samples are not
		// examined.
		if (_failed) return;

		for (PerformanceGoal pg : goals)
		{
			if (pg instanceof FailureRateGoal)
			{
				FailureRateGoal failure_goal = (FailureRateGoal)pg;
				int failures_idx = def.findDefinitionIndex(_metric_def);
				Object o_fr = metrics.getMetric(failures_idx);
				// A missing value leaves this sample unevaluated, so a run in which no sample has
				// the metric ends NOT_EVALUATED.
				if (o_fr == null) return;

				if (o_fr instanceof Number)
				{
					_evaluated = true;
					float value = ((Number)o_fr).floatValue();
					// Only a rate strictly above the maximum fails; a rate equal to it passes.
					if (value > failure_goal.getMaxRate())
					{
						_failed = true;
					}
				}
				else
				{
					throw new IllegalArgumentException(
						"Unexpected type encountered. Metric type is " + o_fr.getClass().getName() + ". Was expecting a number.");
				}
			}
		}
	}

	// evaluation state
	private boolean _failed = false;
	private boolean _evaluated = false;

	// configuration related fields
	private MetricDefinition _metric_def;
}
