package com.dalvinia.chart;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.renderers.PercentRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;

/**
 * Descriptor for items in most chart types, containing a reference to the
 * stored data and description of how that data should be interpreted for
 * rendering.
 */
public class ChartItemDescriptor
{
	/**
	 * construct a ChartItemDescriptor.
	 * @param set_def definition of the metric set
	 * @param set metric set holding the data
	 * @param x_metric_index index of the x axis metric
	 * @param y_metric_index index of the y axis metric
	 * @param axis axis identifier
	 */
	public ChartItemDescriptor(final MetricSetDefinition set_def,
			final IMetricSet set, final int x_metric_index, final int y_metric_index,
			final int axis)
	{
		// The single-set form wraps its arguments in one-element lists, so both constructors
		// produce the same shape: _set.get(i) pairs with _set_def.get(i).
		this._set_def = new ArrayList<MetricSetDefinition>();
		this._set_def.add(set_def);
		this._set = new ArrayList<IMetricSet>();
		this._set.add(set);
		this._x_metric_index = x_metric_index;
		this._y_metric_index = y_metric_index;
		// Display defaults come from the y metric's definition. The fields are public, so callers
		// overwrite them afterwards, as ComparisonChartBuilder does with _name.
		this._metric_def = set_def.getDefinition(_y_metric_index);
		this._color = _metric_def.getDefaultColor();
		this._name = _metric_def.getName();
		this._scale = _metric_def.getDefaultScale();
		this._decimal_places = _metric_def.getDefaultChartDecimalPlaces();
		if (_metric_def.getRenderer() instanceof PercentRenderer)
			this._percentage = true;
		// This is an index into ChartDescriptor.getAxes() for labels. Items that share a value
		// also share an axis.
		this._axis = axis;
	}
	
	public ChartItemDescriptor(final List<MetricSetDefinition> set_def,
			final List<IMetricSet> set, final int x_metric_index, final int y_metric_index,
			final int axis)
	{
		// The caller's lists are kept as given, not copied, so later changes to them show up here.
		this._set_def = set_def;
		this._set = set;
		this._x_metric_index = x_metric_index;
		this._y_metric_index = y_metric_index;
		// Defaults come from the first set definition only; an empty list throws. Every set
		// definition must place the y metric at the same index.
		this._metric_def = set_def.get(0).getDefinition(_y_metric_index);
		this._color = _metric_def.getDefaultColor();
		this._name = _metric_def.getName();
		this._scale = _metric_def.getDefaultScale();
		this._decimal_places = _metric_def.getDefaultChartDecimalPlaces();
		if (_metric_def.getRenderer() instanceof PercentRenderer)
			this._percentage = true;
		this._axis = axis;
	}
	
	/**
	 * Set this item to display as a dashed line.
	 * @param dashed_on
	 */
	public void setDashedLine(final boolean dashed_on)
	{
		// Width is 1 with a dash pattern of 2 units on and 3 off. Passing false clears the stroke
		// so the renderer default applies.
		if (dashed_on)
			_stroke = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 0,
				new float[] {2f, 3f}, 0);
		else
			_stroke = null;
	}
	
	/** name to display in the chart when rendering this data */
	public String _name;
	
	/** Index of the metric within the sample from which the x axis data should be obtained */
	public int _x_metric_index;

	/** Index of the metric within the sample from which the y axis data should be obtained */
	public int _y_metric_index;

	/** Actual set from which the data for the chart should be obtained */
	public List<IMetricSet> _set;

	/** Definition for the actual metric to be displayed */
	public MetricDefinition _metric_def;

	/** metric set definitions for the actual metrics to be displayed */
	public List<MetricSetDefinition> _set_def;

	/** axis identifier affects which side of the chart is used and how many
	 * axes are utilized.
	 */
	public int _axis;

	/** Color that should be used when plotting this metric */
	public Color _color;
	
	/** Stroke to use when rendering this item */
	public Stroke _stroke;

	/** factor by which data values should be scaled */
	public float _scale;

	/** number of decimal places to display */
	public int _decimal_places;

	/** Flag indicating whether this data should be displayed as a percentage */
	public boolean _percentage = false;
	
	/** A scatter chart simply displays points indicating specific data samples
	 * rather than a line.
	 */ 
	public boolean _scatter_chart = false;
	
	/** Whether shapes representing each point should be rendered on the line */ 
	public boolean _plot_shapes = false;

	/** Index of a control metric within the sample; -1 if none */
	public int _control_metric_index = -1;
}
