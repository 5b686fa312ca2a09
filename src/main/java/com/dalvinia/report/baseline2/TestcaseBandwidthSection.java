/*
 * Report section that shows the per-testcase bandwidth table inside its parent section. The
 * constructor runs TestcaseBandwidthAnalysisFacade once and keeps its table model. That model
 * feeds both an export resource named "testband_export" and, through registerData, a tabular
 * provider under "testband_table" that is rendered with the report's metric rendering context.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;

import java.util.HashMap;

public class TestcaseBandwidthSection
    extends ReportSection
{
	public TestcaseBandwidthSection(ReportSection parent, BaselineReportModel model)
	{
		super(parent, NAME);
		_table_model = new TestcaseBandwidthAnalysisFacade(model).getTableModel();
		registerResource(new ExportResource(getReport(), "testband_export", _table_model));
    }
	
	@Override
    protected String getTemplateName()
    {
		return "baseline/TestcaseBandwidth.html";
	}

	@Override
	public String getTitle()
	{
		return TextFactory.getText("Baseline.TestcaseBandwidth.title");
	}
	
    @Override
    protected void registerData(HashMap report_data)
    {
    	super.registerData(report_data);
    	report_data.put("testband_table", new TabularDataListProvider(_table_model, getReport().getMetricRenderingContext()));
    }
    
	/**
	 * Reports the section as not navigable but shown in its parent, which fits its role as an
	 * embedded table.
	 */
	@Override
	public boolean isNavigable()
	{
		return false;
	}

	@Override
	public boolean isShownInParent()
	{
		return true;
	}

	private MetricSetTabularModel _table_model;
	
	public static final String NAME = "testcase_bandwidth";
}
