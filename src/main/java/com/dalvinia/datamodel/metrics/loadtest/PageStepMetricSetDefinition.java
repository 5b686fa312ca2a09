/*
 * Abstract base for page and step metric sets. It passes set IDs and copied definitions to
 * CompositeMetricSetDefinition, and each subclass must supply copyDefinition.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

public abstract class PageStepMetricSetDefinition extends CompositeMetricSetDefinition
{
	protected PageStepMetricSetDefinition(int set_id) {
		super(set_id);
	}
	
	protected PageStepMetricSetDefinition(int set_id, MetricSetDefinition def) {
		super(set_id, def);
	}

	/**
	 * Returns the subclass type. A page copy also copies its transactions with fresh IDs.
	 */
	abstract public PageStepMetricSetDefinition copyDefinition(LoadtestResultDefinition test_def);
	
	private static final long serialVersionUID = 8526492043456930831L;
}
