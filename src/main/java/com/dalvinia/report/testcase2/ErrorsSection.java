/*
 * Report section that lists a test case's transaction errors. The constructor runs
 * ErrorAnalysisFacade at once and keeps only its error count and table model. The count feeds the
 * description text, and initializeDataProvider publishes the table as "table", plus an export link
 * under "export", for the errors.html template.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

public class ErrorsSection extends ReportSection
{
	private MetricSetTabularModel _table_model;
	private int _num_errors;
	
	public ErrorsSection(ReportSection parent, HTTPTestCase testcase)
	{
		super(parent, NAME);
		ErrorAnalysisFacade errors = new ErrorAnalysisFacade(testcase);
		// This is read after construction, when enumeration has already finished counting.
		_num_errors = errors.getNumErrors();
		_table_model = errors.getTableModel();
	}

	public String getTitle()
	{
		return TextFactory.getText("Errors");
	}
	
	public String getDescription()
	{
		// The error count is passed as the single message argument.
		return TextFactory.getText("TestcaseReport.errors.description", new Object[] { Integer.valueOf(_num_errors) });
	}
	
	protected String getTemplateName()
	{
		return "testcase/errors.html";
	}
	
	protected void initializeDataProvider(ReportSectionDataProvider provider)
	{
		super.initializeDataProvider(provider);
		
		provider.addTable("table", new TabularDataListProvider(_table_model, getReport().getMetricRenderingContext()));
		provider.addLink("export", getExportLink(registerResource(new ExportResource(getReport(), "export", _table_model))));
	}
	
	public static final String NAME = "errors";
}
