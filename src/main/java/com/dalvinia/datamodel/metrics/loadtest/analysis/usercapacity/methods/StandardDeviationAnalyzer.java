/*
 * Checks the average duration plus a fixed number of standard deviations against every duration
 * goal, sample by sample. analyze sets the shared _evaluated and _failed flags, and getResult maps
 * them to not evaluated, passed or failed. init clears the flags before a new run. The count of
 * deviations is fixed when the analyzer is built.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult.Status;

import java.util.List;

/**
	If the average duration plus the configured number of standard deviations is above
	the Duration goal, then litmust test will be considered to
	fail.
*/
public class StandardDeviationAnalyzer extends BaseAnalyzer {
	public StandardDeviationAnalyzer (int num_std_deviations) {
		_num_std_deviations = num_std_deviations;
		// Built once from the count of deviations and also returned as the id, so two analyzers
		// with the same count share an id.
		_name = TextFactory.getText("Avg") + " + " + num_std_deviations + " " + TextFactory.getText("Std_Dev");
	}

	@Override
	public String getName() {
		return _name;
	}
	
	@Override
	public String getId() {
		return _name;
	}

	@Override
	public void init() {
		_failed = false;
		_evaluated = false;
	}

	@Override
	public PerformanceAnalysisResult getResult() {
		if (!_evaluated) {
			return new PerformanceAnalysisResult (Status.NOT_EVALUATED);
		}
		if (!_failed) {
			return new PerformanceAnalysisResult (Status.PASSED);
		}
		else {
			return new PerformanceAnalysisResult (Status.FAILED, PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION.getName());		
		}
	}

	@Override
	public void analyze (MetricSetDefinition set_def, ISample sample, List<PerformanceGoal> goals) {
		// A failure is final until init, so later samples are not examined.
		if (_failed) {
			return;
		}
		for (PerformanceGoal goal : goals) {
			if (!(goal instanceof DurationGoal)) {
				continue;
			}
			DurationGoal duration_goal = (DurationGoal) goal;
			// if there is no metric, then this is not relevant to litmust test
			Object avg_dur_metric = sample.getMetric(set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR));
			Object std_dev_metric = sample.getMetric(set_def.findDefinitionIndex(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION));
			if (avg_dur_metric == null || std_dev_metric == null) {
				// Without both metrics the sample is ignored and the remaining goals are not
				// checked against it.
				return;
			}
			// The average must be a Long exactly, while the deviation may be any Number.
			if (!(avg_dur_metric instanceof Long)) {
				throw new IllegalArgumentException("Expect the AVG_DUR to be a Long.  It is: " + avg_dur_metric.getClass().getName());
			}
			if (!(std_dev_metric instanceof Number)) {
				throw new IllegalArgumentException("Expect the DURATION_STANDARD_DEVIATION to be a Long.  It is: " + std_dev_metric.getClass().getName());
			}
			long avg_dur = (Long) avg_dur_metric;
			Number std_dev = (Number) std_dev_metric;
			// The sum is done in float and truncated to int: average 400 plus 2 deviations of 50.6
			// gives 501.2, which becomes 501.
			int value = (int) (avg_dur + (std_dev.floatValue() * _num_std_deviations));
			// With a goal maximum of 500, the 501 above fails, while exactly 500 would pass.
			if (value > duration_goal.getMaxDuration()) {
				_failed = true;
			}
			// Set only after both metrics were present and of the right type, so a sample that is
			// skipped or throws leaves it unchanged.
			_evaluated = true;
		}
	}
	
	private boolean _failed = false;
	private boolean _evaluated = false;
	private int _num_std_deviations;
	private String _name;
}
