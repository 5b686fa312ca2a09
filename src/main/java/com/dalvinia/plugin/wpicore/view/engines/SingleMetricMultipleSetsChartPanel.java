package com.dalvinia.plugin.wpicore.view.engines;

import com.dalvinia.chart.WpiChart;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.plugin.wpicore.chart.ChartControl;
import com.dalvinia.plugin.wpicore.view.statistics.MetricChooser;
import com.dalvinia.plugin.wpicore.view.statistics.MetricChooserListener;
import com.dalvinia.swt.BorderLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Panel with a metric chooser above a chart. The chart plots the chosen metric across every metric
 * set given to setSelection, and the panel listens to its own chooser.
 */
public class SingleMetricMultipleSetsChartPanel extends Composite implements
MetricChooserListener {

    private MetricChooser _metric_chooser;
    private ChartControl _chart_control;
    private MetricSetMap _map;
    private MetricSetDefinition[] _set_defs;
    private boolean _chart_live;

    public SingleMetricMultipleSetsChartPanel(Composite parent,
            MetricDefinition metric_to_select) {
        super(parent, SWT.NONE);

        this.setLayout(new BorderLayout());

        // build metric chooser at top
        _metric_chooser = new MetricChooser(this, metric_to_select, true);
        _metric_chooser.setLayoutData(BorderLayout.NORTH);
        _metric_chooser.addMetricChooserListener(this);

        // build chart to show selected metric in center
        _chart_control = new ChartControl(this, SWT.NONE);
        _chart_control.setLayoutData(BorderLayout.CENTER);
    }

    /**
     * Must be called before a metric is picked. showMetric reads _map, _set_defs and _chart_live,
     * and later chooser selections reuse them.
     */
    public void setSelection(MetricSetDefinition[] set_defs, MetricSetMap map,
            boolean chart_live) {
        // save metadata, update drop down
        _set_defs = set_defs;
        _map = map;
        _chart_live = chart_live;
        // The chooser source is updated before the chart is built, so getSelectedMetric reflects
        // the new sets.
        _metric_chooser.setSource(set_defs);

        // sets may be empty, clear chart if no sets
        if (set_defs == null || set_defs.length == 0) {
            _chart_control.setChart(null, true);
        } else {
            // show metric corresponding to selected drop down entry
            showMetric(_metric_chooser.getSelectedMetric());
        }
    }

    /**
     * A null metric clears the chart instead of building one with nothing to plot.
     */
    private void showMetric(MetricDefinition metric) {
        if (metric != null) {
            // create chart of selected metric for set of metric sets
            WpiChart chart = WpiChartFactory.createChart(_map, _set_defs,
                    metric, false, false, _chart_live);

            // show the chart
            _chart_control.setChart(chart, true);
        } else {
            _chart_control.setChart(null, true);
        }
    }

    /**
     *
     * @see com.dalvinia.plugin.wpicore.view.statistics.MetricChooserListener#metricSelected(MetricDefinition, int)
     */
    public void metricSelected(MetricDefinition metric, int index) {
        showMetric(metric);
    }

}
