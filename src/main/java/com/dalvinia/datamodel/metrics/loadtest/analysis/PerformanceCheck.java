/*
 * Compares one metric's maximum from an analysis facade against a limit, and keeps the formatted
 * value, metric name and comment for display.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.MetricDefinition;

public class PerformanceCheck
{
	public PerformanceCheck(MetricDefinition metric_def, MetricSetAnalysisFacade analysis, long max_value, String comment)
	{
		long value = analysis.computeMetricMaximum(metric_def).longValue();
		// An alert is raised only when the maximum exceeds the limit; a maximum of 80 against a
		// limit of 80 gives no alert.
		_alert = (value > max_value);
		_value = NumberUtil.formatInteger(value);
		_name = metric_def.getName();
		_comment = comment;
	}
	
	public boolean isAlert()
	{
		return _alert;
	}

	public String getName()
	{
		return _name;
	}

	public String getValue()
	{
		return _value;
	}

	public String getComment()
	{
		return _comment; 
	}
	
	String _name;
	String _value;
	String _comment;
	boolean _alert;
}
