package com.dalvinia.plugin.wpicore.view.statistics;

import com.dalvinia.datamodel.metrics.MetricDefinition;

/**
 * Told when the user picks a metric in a MetricChooser; the metric is null when the chosen entry
 * names none.
 */
public interface MetricChooserListener
{
	public void metricSelected(MetricDefinition metric, int index);
}
