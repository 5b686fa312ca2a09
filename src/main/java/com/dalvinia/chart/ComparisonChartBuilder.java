/*
 * Builds charts that compare two load-test results metric by metric, and offers a command-line
 * entry that renders one such chart to a PNG file. createSummaryServerComparisonChart turns each
 * requested metric into a pair of ChartItemDescriptor entries, one per result, plotted against
 * elapsed time. It also adds one ChartAxisDescriptor labelled with the metric name and wraps
 * everything in a SimpleChart with legend and axis labels switched on.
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

public class ComparisonChartBuilder {

	/**
	 * Opens a repository file and loads two named results. It compares CPU percentage and
	 * transmitted network bytes per second with no summary metrics, then writes the chart as a 650
	 * by 400 PNG on a white background.
	 */
	public static void main( String[] args ) throws ClassNotFoundException, IOException {
		
		final WptRepository repo = WptRepository.openExistingRepository( new File("D:\\tmp\\iis7_compression.wpt"), null );
		LoadtestResult result1 = repo.getTestResult( "100KB file (raw)" );
		LoadtestResult result2 = repo.getTestResult( "100KB file (compressed)" );
		
		WpiChart chart = createSummaryServerComparisonChart( result1, result2, new MetricDefinition[0], new MetricDefinition[] {PredefinedMetricDefinition.CPU_PCT, PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC} );
		
		FileOutputStream outstream = new FileOutputStream( new File("D:\\tmp\\chart.png") );		
		ChartUtilities.writeChartAsPNG( outstream, chart.createChart(Color.white), 650, 400 );
		outstream.close();
	}
	
	public static WpiChart createSummaryServerComparisonChart( LoadtestResult result1, LoadtestResult result2, MetricDefinition[] summary_metric, MetricDefinition[] server_metric ) {

		// There are two slots per metric: the pair for metric k sits at 2k (result1) and 2k+1
		// (result2), summary metrics first, then server metrics. Example: no summary and two
		// server metrics give four items, CPU at 0 and 1, network at 2 and 3.
		ChartItemDescriptor[] chart_items = new ChartItemDescriptor[summary_metric.length*2 + server_metric.length*2];

		TestSummaryMetricDefinition summary1 = result1.getDefinition().getTestSummaryDefinition();
		TestSummaryMetricDefinition summary2 = result2.getDefinition().getTestSummaryDefinition();
		
		// chart_item_number counts metrics across both loops and is passed to both items of its
		// pair. axis_descriptor_index keeps one axis entry per metric in the same order.
		int chart_item_number = 0;
		int axis_descriptor_index = 0;
		ChartAxisDescriptor[] axis_descriptor = new ChartAxisDescriptor[ summary_metric.length + server_metric.length ];
		for( int i = 0; i < summary_metric.length; i++ ) {
			
			chart_items[chart_item_number*2] = new ChartItemDescriptor( summary1,
					result1.getMetricSetMap().getSet(summary1.getSetId()), 
					summary1.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), 
					summary1.findDefinitionIndex(summary_metric[i]),
					chart_item_number );
			
			// Only the result1 item of each summary pair is dashed, which tells the two results
			// apart.
			chart_items[chart_item_number*2].setDashedLine(true);
			
			chart_items[chart_item_number*2+1] = new ChartItemDescriptor( summary2,
					result2.getMetricSetMap().getSet(summary2.getSetId()), 
					summary2.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), 
					summary2.findDefinitionIndex(summary_metric[i]),
					chart_item_number );
			
			chart_item_number++;
			axis_descriptor[axis_descriptor_index] = new ChartAxisDescriptor();
			axis_descriptor[axis_descriptor_index].setLabel( summary_metric[i].getName() );
			axis_descriptor_index++;
		}
		
		for( int i = 0; i < server_metric.length; i++ ) {

			// Each server metric is taken from the first server metric definition of each result.
			MetricSetDefinition server1 = (MetricSetDefinition)result1.getDefinition().getServerDefinition().getServerMetricDefinitions().get(0);
			MetricSetDefinition server2 = (MetricSetDefinition)result2.getDefinition().getServerDefinition().getServerMetricDefinitions().get(0);

			chart_items[chart_item_number*2] = new ChartItemDescriptor( server1,
					result1.getMetricSetMap().getSet(server1.getSetId()), 
					server1.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), 
					server1.findDefinitionIndex(server_metric[i]),
					chart_item_number );
			// Server items are named as the result name, a dash, then the metric name, so both
			// results stay distinct in the legend. The result1 item also gets a dotted stroke of
			// 2-unit dashes with 3-unit gaps.
			chart_items[chart_item_number*2]._name = result1.getName() + " - " + server_metric[i].getName();
			chart_items[chart_item_number*2]._stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0.0f, new float[] {2.0f, 3.0f}, 0.0f);

			chart_items[chart_item_number*2+1] = new ChartItemDescriptor( server2,
					result2.getMetricSetMap().getSet(server2.getSetId()), 
					server2.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), 
					server2.findDefinitionIndex(server_metric[i]),
					chart_item_number );
			chart_items[chart_item_number*2+1]._name = result2.getName() + " - " + server_metric[i].getName();
						
			chart_item_number++;
			
			// Axis descriptors are labelled with the metric name.
			axis_descriptor[axis_descriptor_index] = new ChartAxisDescriptor();
			axis_descriptor[axis_descriptor_index].setLabel( server_metric[i].getName() );
			
			axis_descriptor_index++;
		}

		// Elapsed time is the x-axis metric. Rolling is off, though the point limit is still set
		// from the live-chart sample property.
		ChartDescriptor chart_descriptor = new ChartDescriptor( true, true, PredefinedMetricDefinition.ELAPSED_TIME );
		chart_descriptor.setRollingChart( false, SystemProperties.getInstance().getLiveChartSamples() );

		for( ChartAxisDescriptor descriptor : axis_descriptor ) {
		
			chart_descriptor.addAxisDescriptor( descriptor );
		}
		
		return new SimpleChart( chart_descriptor, chart_items );		
	}

}
