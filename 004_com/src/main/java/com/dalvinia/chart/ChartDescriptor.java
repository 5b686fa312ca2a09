/*
 * Holds chart-wide settings read by chart classes: legend and axis-label switches, the x-axis
 * metric, a rolling mode with its point limit, a bar-chart flag, markers and an ordered list of
 * axis descriptors. getAxes and getMarkers return the live lists, so changes through them alter
 * the descriptor itself.
 */
package com.dalvinia.chart;

import com.dalvinia.datamodel.metrics.MetricDefinition;

import java.util.ArrayList;

public class ChartDescriptor {

	public ChartDescriptor( boolean show_legend, boolean show_axis_labels ) {

		_show_legend = show_legend;
		_show_axis_labels = show_axis_labels;		
	}

	/**
	 * BarChart.createChart reads the x-axis metric's name, so it needs this constructor; the
	 * two-argument one leaves the metric null.
	 */
	public ChartDescriptor( boolean show_legend, boolean show_axis_labels, MetricDefinition x_axis_metric_def ) {

		this(show_legend, show_axis_labels);
		_x_axis_metric_def = x_axis_metric_def;		
	}

	public boolean isShowAxisLabels() { return _show_axis_labels; }
	public void setShowAxisLabels(boolean label_axes) { _show_axis_labels = label_axes; }

	public boolean isShowLegend() { return _show_legend; }
	public void setShowLegend(boolean show_legend) { _show_legend = show_legend; }
	
	/**
	 * Replaces every existing axis descriptor with one new descriptor per label, in array order,
	 * all sharing include_zero. An empty array leaves no axes.
	 */
	public void setAxisLabels( String[] axis_labels, boolean include_zero ) {

		_axes.clear();
		for( String label : axis_labels ) {

			ChartAxisDescriptor desc = new ChartAxisDescriptor();
			desc.setLabel( label );
			desc.setIncludeZero( include_zero );
			_axes.add( desc );
		}
	}

	/**
	 * Appends without clearing, so index order follows call order. BarChart uses index 0 for its
	 * range axis.
	 */
	public void addAxisDescriptor( ChartAxisDescriptor axis_descriptor ) {

		_axes.add(axis_descriptor);
	}
	
	public ArrayList<ChartAxisDescriptor> getAxes() { return _axes; }
	
	public MetricDefinition getXAxisMetric() { return _x_axis_metric_def; }
	
	public void addMarker( MarkerDescriptor marker ) {
		
		_markers.add( marker );
	}
	
	public ArrayList<MarkerDescriptor> getMarkers() { return _markers; }

	/**
	 * Both values are set together. Without a call the chart is not rolling and the limit stays
	 * 100.
	 */
	public void setRollingChart( boolean roll, int max_datapoints ) { _rolling_chart = roll; _max_rolling_points = max_datapoints; }
	public boolean isRollingChart() { return _rolling_chart; }
	public int getMaxRollingPoints() { return _max_rolling_points; }
	
	public boolean isBarChart() { return _bar_chart; }
	public void setBarChart( boolean bar_chart ) { _bar_chart = bar_chart; }
		
	private boolean _show_axis_labels = false;
	private boolean _show_legend = false;
	private MetricDefinition _x_axis_metric_def;
	private boolean _bar_chart = false;
	
	private boolean _rolling_chart = false;
	private int _max_rolling_points = 100;
	
	private ArrayList<MarkerDescriptor> _markers = new ArrayList<MarkerDescriptor>();
	private ArrayList<ChartAxisDescriptor> _axes = new ArrayList<ChartAxisDescriptor>();
}
