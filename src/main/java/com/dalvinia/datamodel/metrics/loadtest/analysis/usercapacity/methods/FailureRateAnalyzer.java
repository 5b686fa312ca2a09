/*
 * Checks one failure-rate metric against every failure-rate goal as samples arrive. Each analyze
 * call updates the shared _evaluated and _failed flags, and getResult turns them into not
 * evaluated, passed or failed. init clears both flags, so calling it starts a fresh run of
 * samples.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult.Status;

import java.util.List;

/**
	If the failure rate is above the goal, then litmust test will be considered to
	fail.
*/
public class FailureRateAnalyzer extends BaseAnalyzer {
	public FailureRateAnalyzer (MetricDefinition metric_def) {
		_metric_def = metric_def;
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
		if (!_evaluated) {
			return new PerformanceAnalysisResult (Status.NOT_EVALUATED);
		}
		if (!_failed) {
			return new PerformanceAnalysisResult (Status.PASSED);
		}
		else {
			return new PerformanceAnalysisResult (Status.FAILED, getName());		
		}
	}

	/**
	 * True until some sample fails, including when no sample was evaluated.
	 */
	public boolean isCapacitySupported() {
		return !_failed;
	}

	public boolean isItemEvaluated() {
		return _evaluated;
	}
	
	@Override
	public void analyze (MetricSetDefinition set_def, ISample sample, List<PerformanceGoal> goals) {
		// Once a sample has failed the result cannot change before init, so later samples are
		// skipped.
		if (_failed) {
			return;
		}
		for (PerformanceGoal goal : goals) {
			if (!(goal instanceof FailureRateGoal)) {
				continue;
			}
			FailureRateGoal failure_goal = (FailureRateGoal) goal;
			// if there is no metric, then this is not relevant to litmust test
			int index = set_def.findDefinitionIndex(_metric_def);
			Object metric = sample.getMetric(index);
			if (metric == null) {
				// A sample without the metric ends the goal loop for that sample, so it neither
				// counts as evaluated nor fails.
				break;
			}
			if (!(metric instanceof Number)) {
				throw new IllegalArgumentException ("Unexpected type encountered. Metric type is " + metric.getClass().getName() + ". Was expecting a number.");
			}
			_evaluated = true;
			// Only a rate strictly above the maximum fails: a rate of 0.05 against a maximum of
			// 0.05 passes.
			if (((Number)metric).floatValue() > failure_goal.getMaxRate()) {
				_failed = true;
			}
		}
	}
	
	private boolean _failed = false;
	private boolean _evaluated = false;
	private MetricDefinition _metric_def;		// declared in constructor, constant for life of instance
}
