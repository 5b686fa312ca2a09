/*
 * Builds a line chart that overlays the same metrics from two load test results, each metric
 * plotted as a pair of series against elapsed time, and offers a main method that renders such a
 * chart to a PNG file. For every requested metric the result1 series comes first and is drawn
 * dashed, and the result2 series follows with a solid line. Both series of a pair share one axis,
 * and that axis's descriptor is labelled with the metric name.
 */
package com.dalvinia.chart;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.repository.WptRepository;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jfree.chart.ChartUtilities;

public class ComparisonChartBuilder
{
	/**
	 * Opens a repository and compares two named results by CPU percentage and network bytes sent
	 * per second only, passing no summary metrics. It writes the chart as a 650 by 400 PNG on a
	 * white background.
	 */
	public static void main(final String argv[]) throws ClassNotFoundException, IOException
	{
		final WptRepository repo = WptRepository.openExistingRepository(
				new File("D:\\tmp\\iis7_compression.wpt"), null);
		final LoadtestResult result1 = repo.getTestResult("100KB file (raw)");
		final LoadtestResult result2 = repo.getTestResult("100KB file (compressed)");
		final WpiChart chart = createSummaryServerComparisonChart(result1, result2, new MetricDefinition[] {  },
			new MetricDefinition [] { PredefinedMetricDefinition.CPU_PCT, PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC });
		final FileOutputStream outstream = new FileOutputStream(new File("D:\\tmp\\chart.png"));
		ChartUtilities.writeChartAsPNG(outstream, chart.createChart(Color.white), 650, 400);
		outstream.close();
	}
	
	/**
	 * Each entry of summary_metric and server_metric yields two chart items and one axis; both
	 * arrays must be non-null, and either may be empty.
	 */
	public static WpiChart createSummaryServerComparisonChart(final LoadtestResult result1,
			final LoadtestResult result2, final MetricDefinition [] summary_metric,
			final MetricDefinition [] server_metric)
	{
		// Items sit in pairs: slot 2n holds result1 and slot 2n+1 holds result2 for the n-th
		// metric, with summary metrics first. With no summary metrics and two server metrics, as
		// in main, there are four items and two axes.
		final ChartItemDescriptor [] chart_items =
			new ChartItemDescriptor[summary_metric.length*2 + server_metric.length*2];
		final TestSummaryMetricDefinition summary1 = result1.getDefinition().getTestSummaryDefinition();
		final TestSummaryMetricDefinition summary2 = result2.getDefinition().getTestSummaryDefinition();
		// chart_item_number doubles as the axis identifier given to both items of a pair. It
		// equals axis_descriptor_index at the top of every loop pass, so item axis n lines up with
		// the n-th axis descriptor added to the chart.
		int chart_item_number = 0;
		int axis_descriptor_index = 0;
		final ChartAxisDescriptor [] axis_descriptor =
			new ChartAxisDescriptor[summary_metric.length + server_metric.length];
		for (int i = 0; i < summary_metric.length; ++i)
		{
			// The x value is elapsed time and the y value is the requested metric, both located by
			// index within the result's summary set definition; these items keep the metric
			// definition's own name.
			chart_items[chart_item_number*2]   = new ChartItemDescriptor(summary1,
				result1.getMetricSetMap().getSet(summary1.getSetId()),
				summary1.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME),
				summary1.findDefinitionIndex(summary_metric[i]), chart_item_number);
			// Dashing only the first result's series is what tells the pair apart, since both
			// items otherwise take the metric's default color.
			chart_items[chart_item_number*2].setDashedLine(true);
			chart_items[chart_item_number*2+1] = new ChartItemDescriptor(summary2,
				result2.getMetricSetMap().getSet(summary2.getSetId()),
				summary2.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME),
				summary2.findDefinitionIndex(summary_metric[i]), chart_item_number);
			++chart_item_number;
			axis_descriptor[axis_descriptor_index] = new ChartAxisDescriptor();
			axis_descriptor[axis_descriptor_index].setLabel(summary_metric[i].getName());
			++axis_descriptor_index;
		}
		for (int i = 0; i < server_metric.length; ++i)
		{
			// Only the first server metric definition of each result is used; it is fetched again
			// on every pass but is the same definition each time.
			final MetricSetDefinition server1 = (MetricSetDefinition)
				result1.getDefinition().getServerDefinition().getServerMetricDefinitions().get(0);
			final MetricSetDefinition server2 = (MetricSetDefinition)
				result2.getDefinition().getServerDefinition().getServerMetricDefinitions().get(0);
			chart_items[chart_item_number*2]   = new ChartItemDescriptor(server1,
				result1.getMetricSetMap().getSet(server1.getSetId()),
				server1.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME),
				server1.findDefinitionIndex(server_metric[i]), chart_item_number);
			// Server series are named after their result as well as the metric, so the legend
			// separates the two results by name as well as by stroke.
			chart_items[chart_item_number*2]._name = result1.getName() + " - " + server_metric[i].getName();
			// This is the same dash pattern that setDashedLine(true) applies, 2 units on and 3
			// off, written directly to the stroke field.
			chart_items[chart_item_number*2]._stroke =
				new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 0,
					new float[] {2f, 3f}, 0);
			chart_items[chart_item_number*2+1] = new ChartItemDescriptor(server2,
				result2.getMetricSetMap().getSet(server2.getSetId()),
				server2.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME),
				server2.findDefinitionIndex(server_metric[i]), chart_item_number);
			chart_items[chart_item_number*2+1]._name = result2.getName() + " - " + server_metric[i].getName();
			++chart_item_number;
			// Axis descriptors are labelled with the metric name.
			axis_descriptor[axis_descriptor_index] = new ChartAxisDescriptor();
			axis_descriptor[axis_descriptor_index].setLabel(server_metric[i].getName());
			++axis_descriptor_index;
		}
		// The legend and axis labels are both shown, and elapsed time is the x axis metric.
		final ChartDescriptor chart_descriptor = new ChartDescriptor(true, true, PredefinedMetricDefinition.ELAPSED_TIME);
		// Rolling is turned off, so the sample limit read from system properties is stored but
		// does not make this a rolling chart.
		chart_descriptor.setRollingChart(false, SystemProperties.getInstance().getLiveChartSamples());
		// Descriptors are added in array order, which is the axis order the items refer to.
		for (final ChartAxisDescriptor descriptor : axis_descriptor)
			chart_descriptor.addAxisDescriptor(descriptor);
		return new SimpleChart(chart_descriptor, chart_items);
	}
}
