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
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult.Status;

import java.util.List;

/**
	If specified percentage of pages pass their 
	DurationGoal, then litmus test will be considered to
	pass.
*/
public class DetailedPageDurationAnalyzer extends BaseAnalyzer {
	/**
	 * pass_percent is a fraction, not a whole percentage: 0.9 means 90% of page durations must
	 * meet the goal.
	 */
	public DetailedPageDurationAnalyzer (float pass_percent) {
		_pass_percent = pass_percent;
	}
	
	@Override
	public String getName() {
		return (NumberUtil.formatFractionAsPercent1DecimalDigitOptional(_pass_percent) + " " + TextFactory.getText("of_Pages"));
	}
	
	@Override
	public String getId() {
		return PredefinedMetricDefinition.PAGE_DURATION_DETAIL.getId();
	}

	@Override
	public void init() {
		_passes = 0;
		_total = 0;
	}

	@Override
	public PerformanceAnalysisResult getResult() {
		// With no durations counted there is nothing to judge, so the result is not-evaluated
		// rather than a pass.
		if (_total == 0) {
			return new PerformanceAnalysisResult (Status.NOT_EVALUATED);
		}
		// The passing share must reach the fraction: 7 pages at 0.9 gives 6.3, so 7 passes are
		// needed. The share is compared, as a rounded-up float product can ask for one too many.
		if ((float) _passes / _total >= _pass_percent) {
			return new PerformanceAnalysisResult (Status.PASSED);
		}
		else {
			return new PerformanceAnalysisResult (Status.FAILED, PredefinedMetricDefinition.PAGE_DURATION_DETAIL.getName());		
		}
	}

	@Override
	public void analyze (MetricSetDefinition set_def, ISample sample, List<PerformanceGoal> goals) {
		for (PerformanceGoal goal : goals) {
			if (!(goal instanceof DurationGoal)) {
				continue;
			}
			DurationGoal duration_goal = (DurationGoal) goal;
			// if there is no metric, then this is not relevant to litmust test
			int index = set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
			Object metric = sample.getMetric(index);
			if (metric == null) {
				// A missing metric ends the scan for this sample and leaves both counts unchanged.
				break;
			}
			if (!(metric instanceof DurationDetailMetric)) {
				throw new IllegalArgumentException("Expect the PAGE_DURATION_DETAIL to be a DurationDetailMetric.  It is: " + metric.getClass().getName());
			}
			DurationDetailMetric values = (DurationDetailMetric) metric;
			// Every DurationGoal in the list adds all the durations again, to the total and to the
			// passes alike.
			_total += values._duration.length;
			for (int value : values._duration) {
				// A duration equal to the goal's maximum counts as a pass.
				if (value <= duration_goal.getMaxDuration()) {
					_passes += 1;
				}
			}
		}
	}
	
	private int _passes = 0;				// number of page durations within the goal
	private int _total = 0;
	private float _pass_percent;		// percentage of pages that must pass the goal
}
