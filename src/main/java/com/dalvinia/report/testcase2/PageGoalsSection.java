/*
 * Report section showing page performance goals for the test case held by a TestcaseReportModel.
 * PageGoalsAnalysis computes the table model once, in the constructor. initializeDataProvider then
 * publishes it as "table", together with an export link under "export", for the Goals.html
 * template.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.baseline2.PageGoalsAnalysis;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.testcase.TestcaseReportModel;

public class PageGoalsSection extends ReportSection
{
	public PageGoalsSection(ReportSection parent, TestcaseReportModel model)
	{
		super(parent, NAME);
		
		_table_model = new PageGoalsAnalysis(model.getTestcase()).getTableModel();
	}

	public String getTitle()
	{
		return TextFactory.getText("Page_Performance_Goals");
	}
	
	public String getDescription()
	{
		return TextFactory.getText("TestcaseReport.goals.description");
	}
	
	protected String getTemplateName()
	{
		return "testcase/Goals.html";
	}
	
	protected void initializeDataProvider(ReportSectionDataProvider provider)
	{
		// The base provider entries are set up before this section adds its table and link.
		super.initializeDataProvider(provider);
		
		provider.addTable("table", new TabularDataListProvider(_table_model, getReport().getMetricRenderingContext()));
		provider.addLink("export", getExportLink(registerResource(new ExportResource(getReport(), "export", _table_model))));
	}
	
	private MetricSetTabularModel _table_model;
	
	/**
	 * This is the section name passed to the ReportSection constructor; PagesSection uses the same
	 * value.
	 */
	public static final String NAME = "Summary";
}
