/*
 * Provides a main method that loads one named load test result from a repository file. It renders
 * that result's average page duration against elapsed time as a 650 by 400 PNG on a white
 * background.
 */
package com.dalvinia.chart;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.repository.WptRepository;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jfree.chart.ChartUtilities;

public class CustomChartBuilder
{
	public static void main(final String argv[]) throws ClassNotFoundException, IOException
	{
		final WptRepository repo = WptRepository.openExistingRepository(
				new File("D:\\tmp\\sample_customer_20090515.wpt"), null);
		final LoadtestResult result = repo.getTestResult("5/16/09 3:31 PM 300 users");
		// The chart reads the result's test summary set, which is located through the summary
		// definition's set id.
		final TestSummaryMetricDefinition summary_def = result.getDefinition().getTestSummaryDefinition();
		// A single y metric is charted; the four trailing flags are passed as true, true, false,
		// false, and their meaning is defined by WpiChartFactory.
		final WpiChart chart = WpiChartFactory.createChart(summary_def,
			result.getMetricSetMap().getSet(summary_def.getSetId()),
			new MetricDefinition[] { PredefinedMetricDefinition.AVG_PAGE_DUR },
			PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false);
		final FileOutputStream outstream = new FileOutputStream(new File("D:\\tmp\\chart.png"));
		ChartUtilities.writeChartAsPNG(outstream, chart.createChart(Color.white), 650, 400);
		outstream.close();
	}
}
