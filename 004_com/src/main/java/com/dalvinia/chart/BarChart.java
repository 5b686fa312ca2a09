/*
 * Builds a vertical stacked bar chart from metric samples described by an array of
 * ChartItemDescriptor entries and a ChartDescriptor. createChart first fills a category dataset
 * through createDataset. It then styles the legend, plot and axes, and finally colours each
 * dataset row after the item whose y-metric name matches it. Rows are keyed by y-metric definition
 * name and columns by each sample's x-metric value. The chart is static: destroy and
 * getModificationLock throw IllegalStateException, so it cannot serve where live updates are
 * expected.
 */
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

public class BarChart implements WpiChart {

	
	public BarChart( ChartDescriptor chart_descriptor, ChartItemDescriptor[] items ) {

		_chart_descriptor = chart_descriptor;
		_item = items;
	}

	public ChartDescriptor getChartDescriptor() {

		return _chart_descriptor;
	}
	
	public int getNumberChartItemDescriptors() { return _item.length; }

	public ChartItemDescriptor getChartItemDescriptor( int index ) {

		return _item[index];
	}
	
	public int getNumberDatasources() {

		return 1;
	}

	/**
	 * Resolves an axis label in three steps: a ChartAxisDescriptor at that index wins; otherwise
	 * the name of the first item whose _axis equals the index; otherwise null. Example: with no
	 * axis descriptors and items on axes 1 and 0, index 0 yields the second item's name.
	 */
	protected String getAxisLabel( int axis_index ) {

		ArrayList<ChartAxisDescriptor> axes = _chart_descriptor.getAxes();
		if( axes.size() > axis_index ) {

			return axes.get(axis_index).getLabel();
		}

		// no label provided... scan the ChartItemDescriptor array 
		for( int i = 0; i < _item.length; i++ ) {

			if( _item[i]._axis == axis_index ) {

				return _item[i]._name;
			}
		}

		// still no label? skip it
		return null;
	}

	/**
	 * Builds a per-item XY renderer: dots for scatter items and lines without point images
	 * otherwise. Colour and stroke are applied to series 0 only when the item sets them.
	 */
	protected XYItemRenderer createRenderer( int item_index ) {

		XYItemRenderer renderer = null;
		
		if( _item[item_index]._scatter_chart ) {

			renderer = new XYDotRenderer();
		} else {

			StandardXYItemRenderer line_renderer = new StandardXYItemRenderer();
			line_renderer.setPlotImages( false );
			renderer = line_renderer;
		}
		
		if( _item[item_index]._color != null ) {

			renderer.setSeriesPaint( 0, _item[item_index]._color );
		}

		if( _item[item_index]._stroke != null ) {

			renderer.setSeriesStroke( 0, _item[item_index]._stroke );
		}
		
		return renderer;
	}

	/**
	 * The descriptor must carry an x-axis metric, since its name becomes the domain axis label.
	 * The range axis label from TextFactory is replaced below when axis labels are switched on.
	 */
	public JFreeChart createChart( Color background ) {

		CategoryDataset dataset = createDataset();

	    String xaxis_label = _chart_descriptor.getXAxisMetric().getName();
	    
		JFreeChart chart =  ChartFactory.createStackedBarChart(
        	null,  // chart title
        	xaxis_label,  // domain axis label
        	TextFactory.getText("Items"),              // range axis label

        	dataset, 
		
		PlotOrientation.VERTICAL, // orientation
		_chart_descriptor.isShowLegend(),              // include legend
        true,              // tooltips?
        false              // URLs?
    );

		chart.setBackgroundPaint(background);
		
    LegendTitle legend = chart.getLegend();
    // JFreeChart returns no legend when the descriptor turns it off, so styling is skipped then.
    if(legend != null) {
      legend.setItemPaint(FONT_COLOR);
      legend.setItemFont(BOLD_FONT);
      legend.setBorder(new BlockBorder(FONT_COLOR));
    }

	    CategoryPlot plot = (CategoryPlot) chart.getPlot();

		// set the background color of the chart to white
	    plot.setBackgroundPaint(Color.white);

		// axis offset -> space around chart area
	    plot.setAxisOffset( new RectangleInsets(5.0, 5.0, 5.0, 5.0) );

		// set the color of the grid lines
		plot.setDomainGridlinePaint( Color.lightGray );
		plot.setRangeGridlinePaint( Color.lightGray );

	    NumberAxis axis0 = (NumberAxis) plot.getRangeAxis(0);
	    // Integer tick units keep the range axis from showing fractional steps.
	    axis0.setStandardTickUnits( NumberAxis.createIntegerTickUnits() );
	    
	    // Only the first axis descriptor configures the single range axis. A fixed range switches
	    // auto-range off; otherwise auto-range stays positive and includes zero as configured.
	    if( _chart_descriptor.getAxes().size() > 0 ) {
	    	
	    	ChartAxisDescriptor axis_descriptor = _chart_descriptor.getAxes().get(0);
	    	if( axis_descriptor.isFixedRange() ) {
	    		
	    		axis0.setAutoRange(false);
	    		axis0.setRange(axis_descriptor.getRangeMin(), axis_descriptor.getRangeMax());
	    	} else {
		    	axis0.setRangeType( RangeType.POSITIVE );
		    	axis0.setAutoRangeIncludesZero( axis_descriptor.isIncludeZero() );
	    	}	    	
	    } else {
	    	axis0.setRangeType( RangeType.POSITIVE );
	    }

	    if( _chart_descriptor.isShowAxisLabels() ) {
	    
	    	axis0.setLabel( getAxisLabel(0) );	    			    
	    }
	    	    
	    setAxisAppearance(axis0);

	    for( int i = 0; i < _item.length; i++ ) {
	    	for( int j = 0; j < _item[i]._set.size(); j++ ) {
	    		// _set and _set_def are read as parallel lists. The row key is built the same way
	    		// createDataset names its series, and a negative index means no sample produced
	    		// that series, so there is nothing to style.
	    		int row = dataset.getRowIndex( _item[i]._set_def.get(j).getDefinition(_item[i]._y_metric_index).getName() );
	    		if( row < 0 ) {
	    			continue;
	    		}
	    	// Items sharing a y-metric name share a row, so the last such item decides its paint.
	    	// Every row gets the same dashed stroke of 5-unit dashes and gaps.
	    	plot.getRenderer().setSeriesPaint(row, _item[i]._color);
        plot.getRenderer().setSeriesStroke(row, new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[] {5.0f}, 0.0f));
	    	}
	    }
	    
	    CategoryAxis domain_axis = plot.getDomainAxis();
	    setAxisAppearance(domain_axis);
	    // Category labels on the x axis are drawn rotated 90 degrees.
	    domain_axis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);	
	    return chart;
	}
	
	/**
	 * Static styling shared by both axes here: bold label font, plain tick font, and one colour
	 * for label, axis line, tick marks and tick labels.
	 */
	public static void setAxisAppearance(Axis axis, Color color) {
	    axis.setLabelPaint(color);
	    axis.setLabelFont(BOLD_FONT);
	    axis.setAxisLinePaint(color);
	    axis.setTickLabelPaint(color);
	    axis.setTickLabelFont(FONT);
	    axis.setTickMarkPaint(color);
	}
	
	public static void setAxisAppearance(Axis axis) {
		BarChart.setAxisAppearance(axis, BarChart.FONT_COLOR);
	}
	
	/**
	 * Adds one value per sample, with the y metric (cast to Number) as value, the y metric's
	 * definition name as row key and the x metric (cast to Comparable) as column key. addValue
	 * overwrites an existing row and column pair, so samples (x=3, y=7) then (x=3, y=9) in one
	 * series leave only 9.
	 */
	private CategoryDataset createDataset() {

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();

		for( int item_index = 0; item_index < _item.length; item_index++ ) {

			final ChartItemDescriptor item = _item[item_index];
			for( int i = 0; i < _item[item_index]._set.size(); i++ ) {
	    	
				final IMetricSet set = _item[item_index]._set.get(i);
				final MetricSetDefinition set_def = _item[item_index]._set_def.get(i);

				// process all samples in set
				final List<ISample> samples = set.getSampleList();

				for( ISample sample : samples ) {

					final Number value = (Number)sample.getMetric(item._y_metric_index);
			        dataset.addValue( value, set_def.getDefinition(item._y_metric_index).getName(),  (Comparable<?>)sample.getMetric(item._x_metric_index) );
				}
			}

		}

		return dataset;
	}

	@Override
	public void destroy() {

		throw new IllegalStateException("BarChart does not support live updates");
	}

	@Override
	public Object getModificationLock() {

		throw new IllegalStateException("BarChart does not support live updates");
	}

	protected ChartItemDescriptor[] _item;

	protected ChartDescriptor _chart_descriptor;

        /**
         * Fonts and the mid-grey colour used by the legend and both axes.
         */
        private static final Font FONT=new Font("verdana", Font.PLAIN, 14);
        private static final Font BOLD_FONT=new Font("verdana", Font.BOLD, 14);
        private static final Color FONT_COLOR=new Color(102,102,102);
}
