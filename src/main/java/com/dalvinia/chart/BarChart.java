package com.dalvinia.chart;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYDotRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.RangeType;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleInsets;

/**
 * A 2-dimensional stacked bar chart.
 */
public class BarChart implements WpiChart
{
	/**
	 * One entry per chart item, in plotting order. createChart colors series by this index, which
	 * lines up with dataset rows only when each item adds its own row name, in item order.
	 */
	protected ChartItemDescriptor[]  _item;
	protected ChartDescriptor _chart_descriptor;

	/**
	 * Construct a chart based on the provided full-custom metric data.
	 * @param chart_descriptor customizable descriptor of what metric data
	 * and how this chart should be rendered.
	 * @param item metric sets and chart item descriptor for each
	 * item to be graphed. 
	 */
	public BarChart(final ChartDescriptor chart_descriptor,
			final ChartItemDescriptor [] item)
	{
		_chart_descriptor = chart_descriptor;
		_item = item;
	}
	
	@Override
	public ChartDescriptor getChartDescriptor()
	{
		return _chart_descriptor;
	}

	@Override
	public int getNumberChartItemDescriptors()
	{
		return _item.length;
	}

	@Override
	public ChartItemDescriptor getChartItemDescriptor(final int index)
	{
		return _item[index];
	}

	/** {@inheritDoc} */
	public int getNumberDatasources() { return 1; }

	/**
	 * gets an axis label from the first series with a matching axis
	 * identifier.
	 * @param axis_index identifier that matches the axis index assigned to
	 * each series on an axis.
	 * @return the custom label for the axis if one exists (via the chart
	 * descriptor); else the name of the first series on the requested axis.
	 */
	protected String getAxisLabel(final int axis_index)
	{
		// An axis descriptor at this index wins outright, even when its label is null; item names
		// are used only for axes beyond the descriptor list.
		final ArrayList<ChartAxisDescriptor> axes = _chart_descriptor.getAxes();
		if (axes.size() > axis_index)
			return axes.get(axis_index).getLabel();
		
		// Falls back to the name of the first item assigned to this axis; null when no item uses
		// it.
		for (int i = 0; i < _item.length; ++i)
		{
			if (_item[i]._axis == axis_index)
				return _item[i]._name;
		}
		return null;
	}
	
	/**
	 * Create a renderer depending on how this chart renders the series data.
	 * @param item_index index of the chart item to be rendered
	 * @return a dot renderer for scatter items, otherwise a line renderer
	 */
	protected XYItemRenderer createRenderer(final int item_index)
	{
		final XYItemRenderer renderer;
		// Each item gets its own renderer, so its color and stroke go on series 0. Nulls leave the
		// renderer defaults in place.
		if (_item[item_index]._scatter_chart)
		{
			renderer = new XYDotRenderer();
		}
		else
		{
			final StandardXYItemRenderer line_renderer = new StandardXYItemRenderer();
			// Draws plain lines with no image at each data point.
			line_renderer.setPlotImages(false);
			renderer = line_renderer;
		}
		if (_item[item_index]._color != null)
			renderer.setSeriesPaint(0, _item[item_index]._color);
		if (_item[item_index]._stroke != null)
			renderer.setSeriesStroke(0, _item[item_index]._stroke);
		return renderer;
	}

	/** {@inheritDoc} */
	public JFreeChart createChart(final Color background)
	{
		final CategoryDataset dataset = createDataset();
        
		final String xaxis_label = _chart_descriptor.getXAxisMetric().getName();
		// No title; tooltips are on and URLs are off. The range label "Items" stays unless axis
		// labels are enabled below.
		final JFreeChart chart = ChartFactory.createStackedBarChart(null, xaxis_label,
				TextFactory.getText("Items"), dataset, PlotOrientation.VERTICAL,
				_chart_descriptor.isShowLegend(), true, false);

		chart.setBackgroundPaint(background);
		
		final LegendTitle legend = chart.getLegend();
		// The legend is null when the descriptor hides it, so styling it is skipped.
		if (legend != null)
		{
			legend.setItemPaint(FONT_COLOR);
			legend.setItemFont(BOLD_FONT);
			legend.setBorder(new BlockBorder(FONT_COLOR));
		}
		final CategoryPlot plot = (CategoryPlot) chart.getPlot();
		plot.setBackgroundPaint(Color.white);
		plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setRangeGridlinePaint(Color.lightGray);
		
		// Integer tick units keep the value axis on whole numbers.
		final NumberAxis axis0 = (NumberAxis) plot.getRangeAxis(0);
		axis0.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		if (_chart_descriptor.getAxes().size() > 0)
		{
			final ChartAxisDescriptor axis_descriptor = _chart_descriptor.getAxes().get(0);
			// The fixed flag is set only by ChartAxisDescriptor.setRange, so min and max are real
			// values here, not the NaN defaults.
			if (axis_descriptor.isFixedRange())
			{
				axis0.setAutoRange(false);
				axis0.setRange(axis_descriptor.getRangeMin(), axis_descriptor.getRangeMax());
			}
			else
			{
				// Auto range is limited to non-negative values. Zero is forced in only when the
				// descriptor asks for it.
				axis0.setRangeType(RangeType.POSITIVE);
				axis0.setAutoRangeIncludesZero(axis_descriptor.isIncludeZero());
			}
		}
		else
			axis0.setRangeType(RangeType.POSITIVE);
		
        if (_chart_descriptor.isShowAxisLabels())
    		axis0.setLabel(getAxisLabel(0));
		setAxisAppearance(axis0);

		// set the appearance of the various series
		for (int i =0; i < _item.length; ++i)
		{
			// Every series gets the item's color but the same dashed stroke. An item's own _stroke
			// is not used by this chart.
			// A series is one row key, the y-metric name of a set, so its index is looked up.
			for (int j = 0; j < _item[i]._set.size(); ++j)
			{
				final int row = dataset.getRowIndex(_item[i]._set_def.get(j).getDefinition(_item[i]._y_metric_index).getName());
				if (row < 0)
					continue;
				plot.getRenderer().setSeriesPaint(row, _item[i]._color);
				plot.getRenderer().setSeriesStroke(row, new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[] { 5.0f }, 0.0f));
			}
		}

		final CategoryAxis domain_axis = plot.getDomainAxis();
		setAxisAppearance(domain_axis);
		// Vertical category labels keep long x values from overlapping.
		domain_axis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
		
		return chart;
	}
	
	/**
	 * Configure a chart axis with the appearance that Web Performance Trainer
	 * charts should have.
	 * @param axis the axis to be configured.
	 */
	public static void setAxisAppearance(final Axis axis)
	{
		setAxisAppearance(axis, FONT_COLOR);
	}
	
	/**
	 * Configure a chart axis with a custom color, but the other chart
	 * property that Web Performance Trainer charts should have.
	 * @param axis the axis to be configured
	 * @param color color for the axis
	 */
	public static void setAxisAppearance(final Axis axis, final Color color)
	{
		axis.setLabelPaint(color);
		axis.setLabelFont(BOLD_FONT);
		axis.setAxisLinePaint(color);
		axis.setTickLabelPaint(color);
		axis.setTickLabelFont(FONT);
		axis.setTickMarkPaint(color);
	}
	
	/**
	 * Row key is the y metric name and column key is the x metric value. Adding a sample with the
	 * same row and column replaces the earlier value, so duplicate x values keep the last sample.
	 * The y value must be a Number and the x value must be Comparable, or the casts throw.
	 */
	private CategoryDataset createDataset()
	{
        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
		for (int item_index = 0; item_index < _item.length; ++item_index)
		{
			final ChartItemDescriptor item = _item[item_index];
			
			// Lists _set and _set_def are paired by index. A multi-set item adds every set's
			// samples into the same named row.
			for (int i = 0; i < _item[item_index]._set.size(); ++i)
			{
				final IMetricSet set = _item[item_index]._set.get(i);
				final MetricSetDefinition set_def = _item[item_index]._set_def.get(i);
				final List<ISample> samples = set.getSampleList();
				for (final ISample sample : samples)
				{
					final Number value = (Number) sample.getMetric(item._y_metric_index);
					dataset.addValue(value, set_def.getDefinition(item._y_metric_index).getName(), (Comparable) sample.getMetric(item._x_metric_index));
				}
			}
		}

        return dataset;
    }

	/**
	 * Not supported, as BarChart does not support live updates.
	 * @throws IllegalStateException always
	 */
	public void destroy()
	{
		// Callers must check live-update support before calling this or getModificationLock, since
		// both always throw.
		throw new IllegalStateException(
			"BarChart does not support live updates");
	}

	/**
	 * Not supported, as BarChart does not support live updates.
	 * @throws IllegalStateException always
	 */
	public Object getModificationLock()
	{
		throw new IllegalStateException(
			"BarChart does not support live updates");
	}

	/** font to use for axis tick label text */
	private static final Font FONT = new Font("verdana", Font.PLAIN, 14);

	/** font to use for axis labels and legend items */
	private static final Font BOLD_FONT = new Font("verdana", Font.BOLD, 14);
	
	/** color to use for chart label and axis text */
	private static final Color FONT_COLOR = new Color(102, 102, 102);
}
