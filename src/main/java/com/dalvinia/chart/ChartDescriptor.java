package com.dalvinia.chart;

import com.dalvinia.datamodel.metrics.MetricDefinition;

import java.util.ArrayList;

/**
 * Contains overall descriptive elements of a chart.
 */
public class ChartDescriptor
{
	/**
	 * Construct a descriptor
	 */
	public ChartDescriptor(final boolean show_legend, final boolean show_axis_labels)
	{
		_show_legend = show_legend;
		_show_axis_labels = show_axis_labels;
	}

	/**
	 * Construct a descriptor with a metric for the x axis.
	 */
	public ChartDescriptor(final boolean show_legend, final boolean show_axis_labels, final MetricDefinition x_axis_metric_def)
	{
		// The two-argument constructor leaves the x metric null. BarChart.createChart calls
		// getName on it, so bar charts need this constructor.
		this(show_legend, show_axis_labels);
		_x_axis_metric_def = x_axis_metric_def;
	}

	/**
	 * Find whether or not this chart will label its axes.
	 * @return <code>true</code> indicates that each axis of the chart
	 * will have a label (typically the name of the first series plotted
	 * on that axis); <code>false</code> does not display axis labels.
	 */
	public boolean isShowAxisLabels() { return _show_axis_labels; }

	/**
	 * Set whether or not this chart will label its axes.
	 * @param label_axes <code>true</code> indicates that this chart
	 * should label axes with the legend name of the first series
	 * plotted on that axis.
	 */
	public void setShowAxisLabels(final boolean label_axes)
	{
		_show_axis_labels = label_axes;
	}

	/**
	 * Find whether or not this chart will display a legend identifying
	 * the plotted series and their colors.
	 * @return <code>true</code> indicates that a legend is drawn.
	 */
	public boolean isShowLegend() { return _show_legend; }

	/**
	 * Set whether or not this chart will display a legend identifying
	 * the plotted series and their colors.
	 * @param show_legend <code>true</code> indicates that a legend is drawn.
	 */
	public void setShowLegend(final boolean show_legend)
	{
		_show_legend = show_legend;
	}
	
	/**
	 * Replaces all axes with one descriptor per label, in order; an axis's position is the axis
	 * identifier items refer to. Every axis gets the same include_zero setting. An empty array
	 * leaves no axes, so labels fall back to item names.
	 */
	public void setAxisLabels(final String [] axis_labels, final boolean include_zero)
	{
		this._axes.clear();
		for (final String label : axis_labels)
		{
			final ChartAxisDescriptor descriptor = new ChartAxisDescriptor();
			descriptor.setLabel(label);
			descriptor.setIncludeZero(include_zero);
			_axes.add(descriptor);
		}
	}
	
	public void addAxisDescriptor(final ChartAxisDescriptor descriptor)
	{
		_axes.add(descriptor);
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers affect this descriptor.
	 */
	public ArrayList<ChartAxisDescriptor> getAxes()
	{
		return _axes;
	}
	
	public MetricDefinition getXAxisMetric()
	{
		return _x_axis_metric_def;
	}
	
	public void addMarker(final MarkerDescriptor marker)
	{
		this._markers.add(marker);
	}
	
	public ArrayList<MarkerDescriptor> getMarkers()
	{
		return this._markers;
	}
	
	/**
	 * The point limit is stored even when rolling is off.
	 */
	public void setRollingChart(final boolean roll, final int max_datapoints)
	{
		_rolling_chart = roll;
		_max_rolling_points = max_datapoints;
	}
	
	public boolean isRollingChart()
	{
		return _rolling_chart;
	}
	
	public int getMaxRollingPoints()
	{
		return _max_rolling_points;
	}
	
	public boolean isBarChart()
	{
		return _bar_chart;
	}
	
	public void setBarChart(final boolean bar_chart)
	{
		_bar_chart = bar_chart;
	}
	
	private boolean _show_axis_labels = false;
	private boolean _show_legend = false;
	private MetricDefinition _x_axis_metric_def;
	private boolean _bar_chart = false;
	private boolean _rolling_chart = false;
	/**
	 * Rolling charts keep at most 100 points unless setRollingChart supplies another limit.
	 */
	private int _max_rolling_points = 100;
	
	private ArrayList<MarkerDescriptor> _markers = new ArrayList<MarkerDescriptor>();
	private ArrayList<ChartAxisDescriptor> _axes = new ArrayList<ChartAxisDescriptor>();
}
