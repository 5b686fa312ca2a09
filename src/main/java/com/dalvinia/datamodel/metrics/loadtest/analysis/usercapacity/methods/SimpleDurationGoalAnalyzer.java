package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult.Status;

import java.util.List;

/**
	If the execution duration is above the goal, then litmust test will be considered to
	fail.
*/
public class SimpleDurationGoalAnalyzer extends BaseAnalyzer {
	public SimpleDurationGoalAnalyzer (MetricDefinition metric_def) {
		_metric_def = metric_def;
	}
	
	/**
	 * With null_passes true, an analyzer that never saw its metric reports a pass instead of
	 * not-evaluated.
	 */
	public SimpleDurationGoalAnalyzer (MetricDefinition metric_def, boolean null_passes) {
		_metric_def = metric_def;
		_null_passes = null_passes;
	}
	
	@Override
	public String getName() {
		return _metric_def.getName();
	}
	
	@Override
	public String getId() {
		return _metric_def.getId();
	}

	@Override
	public void init() {
		_failed = false;
		_evaluated = false;
	}

	@Override
	public PerformanceAnalysisResult getResult() {
		// When null_passes is set and no sample was evaluated, _failed is still false, so the
		// result is a pass.
		if (_evaluated || _null_passes) {
			if (!_failed) {
				return new PerformanceAnalysisResult (Status.PASSED);
			}
			else {
				return new PerformanceAnalysisResult (Status.FAILED, _metric_def.getName());		
			}
		}
		else {
			return new PerformanceAnalysisResult (Status.NOT_EVALUATED);
		}
	}

	@Override
	public void analyze (MetricSetDefinition set_def, ISample sample, List<PerformanceGoal> goals) {
		// A failure sticks: later samples are skipped until init() clears it.
		if (_failed) {
			return;
		}
		for (PerformanceGoal goal : goals) {
			if (!(goal instanceof DurationGoal)) {
				continue;
			}
			DurationGoal duration_goal = (DurationGoal) goal;
			// if there is no metric, then this is not relevant to litmust test
			int index = set_def.findDefinitionIndex(_metric_def);
			Object metric = sample.getMetric(index);
			if (metric == null) {
				// A missing metric ends this sample's analysis, and _evaluated stays as it was.
				return;
			}
			if (!(metric instanceof Number)) {
				throw new IllegalArgumentException ("Unexpected type encountered. Metric type is " + metric.getClass().getName() + ". Was expecting a number.");
			}
			// intValue drops any fraction, so 1500.9 is compared as 1500.
			int duration = ((Number)metric).intValue();
			// A duration equal to the goal's maximum passes.
			if (duration > duration_goal.getMaxDuration()) {
				_failed = true;
			}
			_evaluated = true;
		}
	}
	
	private boolean _failed = false;
	private boolean _evaluated = false;
	private boolean _null_passes = false;			// if nothing was evaluated, should it pass (if false it is not evaluated)?	
	private MetricDefinition _metric_def;		// declared in constructor, constant for life of instance
}
