/*
 * Report section comparing the original recording with its replays. The constructor only stores
 * the test case, and all the work happens in initializeDataProvider. That method builds a duration
 * chart, a duration table and its export, then the same three items for size, and finally the
 * replay legend table from ReplayList. Each chart and export is registered as a report resource
 * under its own name before its tag or link is added.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

public class ReplayTrendSection extends ReportSection
{
	public ReplayTrendSection(ReportSection parent, HTTPTestCase testcase)
	{
		super(parent, NAME);
		
		_testcase = testcase;
	}

	public String getTitle()
	{
		return TextFactory.getText("Performance_Trends");
	}
	
	public String getDescription()
	{
		return TextFactory.getText("TestcaseReport.trend.description");
	}
	
	protected String getTemplateName()
	{
		return "testcase/replayTrend.html";
	}
	
	protected void initializeDataProvider(ReportSectionDataProvider provider)
	{
		super.initializeDataProvider(provider);
		
		// The chart resource is registered under "durtrend" and its tag is published as
		// "duration_chart".
		provider.addLink("duration_chart", getChartTag(registerResource(new ChartResource
				(getReport(), "durtrend", WpiChartFactory.createTrendChart(_testcase, 1, 
						TextFactory.getText("TestcaseReport.trend.axis.domain.label"), 
						TextFactory.getText("TestcaseReport.trend.axis.range.label.duration"))))));
		
		// A new analysis runs on each call of this method, so the tables reflect the test case as
		// it stands when the provider is initialized.
		MetricSetTabularModel duration_table = new ReplayDurationTrendAnalysisFacade(_testcase).getTableModel();
			provider.addTable("duration_table", new TabularDataListProvider(duration_table, getReport().getMetricRenderingContext()));
		provider.addLink("duration_export", getExportLink(registerResource(new ExportResource(getReport(), "duration", duration_table))));

		provider.addLink("size_chart", getChartTag(registerResource(new ChartResource
				(getReport(), "sizetrend", WpiChartFactory.createTrendChart(_testcase, 2, 
						TextFactory.getText("TestcaseReport.trend.axis.domain.label"), 
						TextFactory.getText("TestcaseReport.trend.axis.range.label.size"))))));
		MetricSetTabularModel size_table = new ReplaySizeTrendAnalysisFacade(_testcase).getTableModel();
		provider.addTable("size_table", new TabularDataListProvider(size_table, getReport().getMetricRenderingContext()));
		provider.addLink("size_export", getExportLink(registerResource(new ExportResource(getReport(), "size", size_table))));
		
		// The legend rows "0" to "n" line up with the trend table headers. This table gets no
		// export link.
		MetricSetTabularModel replay_table = new ReplayList(_testcase).getTableModel();
		provider.addTable("replay_table", new TabularDataListProvider(replay_table, getReport().getMetricRenderingContext()));
	}
		
	private HTTPTestCase _testcase;
	
	public static final String NAME = "trend";
}
