/*
 * Report section listing page metrics. It takes its table model from the analysis facade that the
 * TestcaseReportModel already holds, rather than building one. initializeDataProvider publishes
 * that model as "table" and registers an export resource whose link is added as "export" for the
 * Pages.html template.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.testcase.TestcaseReportModel;

public class PagesSection extends ReportSection
{
	public PagesSection(ReportSection parent, TestcaseReportModel model)
	{
		super(parent, NAME);
		
		_table_model = model.getTestcaseAnalysisFacade().getTableModel();
	}

	public String getTitle()
	{
		return TextFactory.getText("Page_Metrics");
	}
	
	public String getDescription()
	{
		return TextFactory.getText("TestcaseReport.pages.description");
	}
	
	protected String getTemplateName()
	{
		return "testcase/Pages.html";
	}
	
	protected void initializeDataProvider(ReportSectionDataProvider provider)
	{
		super.initializeDataProvider(provider);
		
		// The table is rendered with the report's metric rendering context.
		provider.addTable("table", new TabularDataListProvider(_table_model, getReport().getMetricRenderingContext()));
		provider.addLink("export", getExportLink(registerResource(new ExportResource(getReport(), "export", _table_model))));
	}
	
	private MetricSetTabularModel _table_model;
	
	/**
	 * This is the same name as the NAME of PageGoalsSection.
	 */
	public static final String NAME = "Summary";
}
