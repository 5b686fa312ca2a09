/*
 * Presents a PageGoalsAnalysis as a report section. Its table model is registered once as an
 * export resource named "table", and handed again under the same key to the
 * "baseline/PageGoals.html" template, wrapped in a TabularDataListProvider with the report's
 * rendering context.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;

import java.util.HashMap;

public class PageGoalsSection  extends ReportSection {

	public static final String NAME= "pagegoals";
	
	public PageGoalsSection(ReportSection parent, PageGoalsAnalysis testcase_goals) {
		super(parent, NAME);
		_testcase_goals= testcase_goals;
		_table_model= testcase_goals.getTableModel();
		registerResource(new ExportResource(getReport(), "table", _table_model));
	}


	protected String getTemplateName() {
		return "baseline/PageGoals.html";
	}

	
	/**
	 * Appends the analysed test case's name, so sections built for different test cases get
	 * different titles.
	 */
	public String getTitle() {
		return TextFactory.getText("Baseline.PageGoals.title") + " " + _testcase_goals.getTestcase().getName();
	}

	
	protected void registerData(HashMap report_data) {
		super.registerData(report_data);
		report_data.put("table", new TabularDataListProvider(_table_model, getReport().getMetricRenderingContext()));
	}
	
	public boolean	isNavigable() { return false; }
	
	public boolean	isShownInParent() { return true; }

	private	PageGoalsAnalysis		_testcase_goals;
	private	MetricSetTabularModel	_table_model;

}
