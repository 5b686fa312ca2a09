package com.dalvinia.datamodel.metrics.loadtest.analysis.goals;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult.Status;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Tallies, for one user level, how many items passed, failed or were not evaluated. Each analyze
 * call adds exactly one to one of the three counters.
 */
public class PerformanceGoalUserLevelSummary
{
	public PerformanceGoalUserLevelSummary(UserLevel level)
	{
		_level = level;
	}
	
	/**
	 * The first not-evaluated or failed analysis result found at this level decides the item and
	 * ends the call. An item with no sample at this level, or with no analysis metrics, counts as
	 * passed.
	 */
	public void	analyze(Object context, MetricSetDefinition set_def, IMetricSet metric_set)
	{
		int	userlevel_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
		
		for	(int i = 0; i < metric_set.getNumberSamples(); i ++) {
			ISample	sample = metric_set.getSample(i);
			UserLevel sample_level = (UserLevel)sample.getMetric(userlevel_index);
			
			if	(sample_level.equals(_level)) {
				for	(int metric_index = 0; metric_index < set_def.getNumberDefinitions(); metric_index ++) {
					MetricDefinition 	metric_def = set_def.getDefinition(metric_index);
					if	(metric_def instanceof PerformanceAnalysisMetricDefinition) {
						PerformanceAnalysisResult	result = (PerformanceAnalysisResult)sample.getMetric(metric_index);
						// Not-evaluated is checked before failed. Across metrics, the first
						// non-passing one in definition order wins.
						if	(result.getStatus() == Status.NOT_EVALUATED) {
							_not_evaled ++;
							_items_not_evaled.add(context);
							return;
						} else if	(result.getStatus() == Status.FAILED) {
							_failures ++;
							_items_failed.add(context);
						   return;
						}
					}
				}
			}
		}
		_passes ++;
	}
	
	public	int	getNumberItemsPassed()
	{
		return _passes;
	}
	public	int	getNumberItemsFailed()
	{
		return _failures;
	}
	public	int	getNumberItemsNotEvaluated()
	{
		return _not_evaled;
	}
	public	String	toString()
	{
		return new StringBuilder()
			.append("Users: ").append(_level).append(", passed=")
			.append(_passes)
			.append(", failed=")
			.append(_failures)
			.append(", n/a=")
			.append(_not_evaled).toString();
	}
	public	UserLevel	getUserLevel()
	{
		return _level;
	}
	public	List<Object>	getItemsFailed()
	{
		return _items_failed;
	}
	public	List<Object>	getItemsNotEvaluated()
	{
		return _items_not_evaled;
	}
	
	private	int	_passes = 0;
	private	int	_failures = 0;
	private	int	_not_evaled = 0;
	private	UserLevel	_level;
	
	/**
	 * Each list holds one context per analyze call that ended in that state. The getters return
	 * these lists themselves.
	 */
	List<Object>	_items_failed = new ArrayList<Object>();
	List<Object>	_items_not_evaled = new ArrayList<Object>();
}
