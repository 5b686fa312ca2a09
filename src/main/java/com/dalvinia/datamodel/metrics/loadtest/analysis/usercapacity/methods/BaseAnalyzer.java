package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;

/**
 * Common base class for most of the dfault Analyzers
 *
 */
public abstract class BaseAnalyzer implements PerformanceAnalyzer
{
	/**
	 * The description is the localized PerformanceGoalMetricDescription text with getName() filled
	 * in, so subclasses only supply a name.
	 */
	@Override
	public String getDescription()
	{
		return TextFactory.getText("PerformanceGoalMetricDescription", getName());
	}
}
