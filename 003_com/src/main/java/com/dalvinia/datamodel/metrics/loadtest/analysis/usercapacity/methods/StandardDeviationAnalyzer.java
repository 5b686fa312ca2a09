/*
 * Estimates a high-end duration as the average duration plus a chosen number of standard
 * deviations, and checks it against every DurationGoal over a run of samples. analyze reads both
 * metrics from each sample and init resets the state. getResult reports the outcome and names the
 * standard-deviation metric on failure.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;

import java.util.List;

public class StandardDeviationAnalyzer extends BaseAnalyzer
{
	public StandardDeviationAnalyzer(int num_std_deviations)
	{
		_num_std_deviations = num_std_deviations;

		// The name is built from localized text and the multiplier. getId returns the same string,
		// so two instances with the same multiplier share an id.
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
			return new PerformanceAnalysisResult(PerformanceAnalysisResult.Status.FAILED,
					PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION.getName());
		}
	}

	//----------------------------------------
	public void analyze(MetricSetDefinition def, Sample metrics, List<PerformanceGoal> goals)
	{//----------------------------------------
		// A failure stays set until init, so later samples are not examined once one has failed.
		if (_failed) return;

		for (PerformanceGoal pg : goals)
		{
			if (pg instanceof DurationGoal)
			{
				DurationGoal dur_goal = (DurationGoal)pg;

				int avg_dur_idx = def.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
				Object metric_avg_dur = metrics.getMetric(avg_dur_idx);

				int std_dev_idx = def.findDefinitionIndex(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
				Object metric_std_dev = metrics.getMetric(std_dev_idx);

				// If either metric is missing, analysis of this sample ends and it does not count
				// as evaluated.
				if (metric_avg_dur == null || metric_std_dev == null)
				{
					return;
				}
				// The average must be a Long, while the deviation may be any Number.
				if (!(metric_avg_dur instanceof Long))
				{
					throw new IllegalArgumentException(
							"Expect the AVG_DUR to be a Long.  It is: " +
							metric_avg_dur.getClass().getName());
				}
				if (!(metric_std_dev instanceof Number))
				{
					throw new IllegalArgumentException(
							"Expect the DURATION_STANDARD_DEVIATION to be a Long.  It is: " +
							metric_std_dev.getClass().getName());
				}

				long avg_dur = ((Long)metric_avg_dur).longValue();
				// The float sum is truncated to a whole number. With an average of 1200, a
				// deviation of 150.3 and a multiplier of 2, the sum is 1200 + 300.6 = 1500.6,
				// which becomes 1500 and passes a maximum of 1500.
				long predicted = (int)(avg_dur + ((Number)metric_std_dev).floatValue() * _num_std_deviations);
				if (predicted > dur_goal.getMaxDuration())
				{
					_failed = true;
				}
				_evaluated = true;
			}
		}
	}

	// evaluation state
	private boolean _failed = false;
	private boolean _evaluated = false;

	// configuration members
	private String _name;
	private int _num_std_deviations;
}
