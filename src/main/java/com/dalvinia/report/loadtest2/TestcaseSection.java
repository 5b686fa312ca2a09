/*
 * Builds the "All_Pages" report section for one profile entry of a load test analysis. The
 * constructor stores the analysis and profile entry and registers the entry in the report index
 * against this section. initializeDataProvider then fills the provider with chart links, tables,
 * export links and boolean flags for the "loadtest/Testcase.html" template. Each chart or export
 * is wrapped in a resource and registered with the report, and the returned tag or link is stored
 * under a fixed key. The detailed-duration and performance-goal entries depend on the data, the
 * latter decided by isPerformanceGoalAnalysisEnabled scanning pages and transactions.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.provider.ReportTableColumn;

public class TestcaseSection extends ReportSection {

	public TestcaseSection (ReportSection parent, LoadtestAnalysisFacade analysis,
			                ProfileEntryAnalysisFacade profile_entry) {

		super (parent, REPORT_ID);

		_analysis = analysis;
		_profile = profile_entry;

		// Links the profile entry to this section in the report's index as soon as the section
		// exists, before any data has been provided.
		getReport().getIndex().addEntry (profile_entry, this);
		
	}

	@Override			
	protected String getTemplateName () {
	
		return ("loadtest/Testcase.html");
		
	}

	@Override			
	protected void initializeDataProvider (ReportSectionDataProvider provider) {

		// Base entries go in first; a key added again below replaces the earlier value in
		// ReportSectionDataProvider and is logged as a duplicate.
		super.initializeDataProvider (provider);

		String stat_name;

		MetricDefinition avg_dur_metric = PredefinedMetricDefinition.AVG_DUR;
		// Axis label for the average duration chart is the metric name plus the localized unit, so
		// a metric named "X" with "seconds" text "s" gives "X (s)"; the other four charts use the
		// bare metric name.
		stat_name = avg_dur_metric.getName() + " (" + TextFactory.getText ("seconds") + ")";
		// Each summary chart follows one chain: the factory builds it over the whole metric set
		// map, ChartResource names it, registerResource adds it to the report, and getChartTag
		// yields the value stored under the link key.
		provider.addLink ("chart-avgdur",
		getChartTag (registerResource (
			new ChartResource (getReport(), "testcasepageavg", 
				WpiChartFactory.createLoadtestTestcasePageSummaryChart (_profile,
						_analysis.getResult().getMetricSetMap(), PredefinedMetricDefinition.AVG_DUR,
						stat_name, false, true)))));
		
		MetricDefinition failures_metric = PredefinedMetricDefinition.FAILURES;
		provider.addLink ("chart-failures",
		getChartTag (registerResource (
			new ChartResource (getReport(), "testcase_failures", 
				WpiChartFactory.createLoadtestTestcasePageSummaryChart (_profile,
						_analysis.getResult().getMetricSetMap(), failures_metric,	
						failures_metric.getName(), false, true)))));

		MetricDefinition failure_rate_metric = PredefinedMetricDefinition.FAILURE_RATE;
		provider.addLink ("chart-failure_rate",
		getChartTag (registerResource (
			new ChartResource (getReport(), "testcase_failure_rate", 
				WpiChartFactory.createLoadtestTestcasePageSummaryChart (_profile,
						_analysis.getResult().getMetricSetMap(), failure_rate_metric,	
						failure_rate_metric.getName(), false, true)))));

		// Charts PredefinedMetricDefinition.BUSY_USERS under the "chart-waitusers" key.
		MetricDefinition waiting_users_metric = PredefinedMetricDefinition.BUSY_USERS;
		provider.addLink ("chart-waitusers",
		getChartTag (registerResource (
			new ChartResource (getReport(), "testcase_waitusers", 
				WpiChartFactory.createLoadtestTestcasePageSummaryChart (_profile,
						_analysis.getResult().getMetricSetMap(), waiting_users_metric,	
						waiting_users_metric.getName(), false, true)))));

		MetricDefinition avg_wait_time_metric = PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME;
		provider.addLink ("chart-avgwait",
		getChartTag (registerResource (
			new ChartResource (getReport(), "testcase_avgwait", 
				WpiChartFactory.createLoadtestTestcasePageSummaryChart (_profile,
						_analysis.getResult().getMetricSetMap(), avg_wait_time_metric,	
						avg_wait_time_metric.getName(), false, true)))));

		// One table model feeds both the on-page table and the export below, so the exported data
		// holds the same page summary rows.
		TabularDataProvider table_model = _profile.getPageSummary().getTableModel();
		provider.addTable ("table-avgdur",
			new TabularDataListProvider (table_model, getReport().getMetricRenderingContext()));

		provider.addLink ("export-avgdur",
			getExportLink (registerResource (
					new ExportResource (getReport(), "testcase", table_model))));

		// Detailed page duration charts; the color chart is only added when
		// there are multiple pages
		
		if (_analysis.hasDetailedPageDurationMetrics()) {
			
			// Every flag is set in both branches of its check, so the template receives an
			// explicit true or false.
			provider.addBoolean ("has_detailed_durations", true);
			
			provider.addLink ("chart_detdur",
				getChartTag (registerResource (
					new ChartResource (getReport(), "testcasepagedetailmono", 
						WpiChartFactory.createPageDurationDetailChart (_analysis, _profile, true, true, true, true)))));

			// A profile with zero or one page takes the else branch, which also leaves out the
			// page list table that goes with the color chart.
			if (_profile.getPages().size() > 1) {
				
				provider.addBoolean ("has_detailed_durations_color", true);

				provider.addLink ("chart_detdur_color",
					getChartTag (registerResource (
						new ChartResource (getReport(), "testcasepagedetailcolor", 
							WpiChartFactory.createPageDurationDetailChart (_analysis, _profile, false, true, true, false)))));

				provider.addTable ("table_detdur_color",
						new TabularDataListProvider (_profile.getPageSummary().getPageListModel(),
								getReport().getMetricRenderingContext()));
				
			} else {
				
				provider.addBoolean ("has_detailed_durations_color", false);
				
			}
				
		} else {
			
			provider.addBoolean ("has_detailed_durations", false);
			
		}

		// Are performance goals being analyzed?
		
		if (this.isPerformanceGoalAnalysisEnabled()) {
	
			provider.addBoolean ("analyze_perfgoals", true);
			
			// Goal definitions and values come from the profile entry and are wrapped in one
			// tabular model shared by the rendered table and its export.
			MetricSetDefinition perfgoal_metric_def = _profile.getPerformanceGoalMetricSetDefinition();
			IMetricSet perfgoal_metric_set = _profile.getPerformanceGoalMetricSet();
	
			MetricSetTabularModel perfgoal_table_model = 
				new SimpleMetricSetTabularModel (perfgoal_metric_def,
						perfgoal_metric_set); 
	
			TabularDataListProvider perfgoal_table = new TabularDataListProvider (perfgoal_table_model,
					getReport().getMetricRenderingContext());
	
			int num_columns = perfgoal_table_model.getNumberColumns();
			// The alignment array has two more slots than the model has columns, the first
			// left-aligned and the rest centered; with 3 model columns it has 5 entries, index 0
			// LEFT and 1 to 4 CENTER.
			ReportTableColumn.Alignment alignment [] = new ReportTableColumn.Alignment [num_columns+2];
			alignment[0] = ReportTableColumn.Alignment.LEFT;
			for (int i=1; i<alignment.length; i++) {
	
				alignment[i] = ReportTableColumn.Alignment.CENTER;
	
			}
				
			perfgoal_table.setColumnAlignment (alignment);
			
			provider.addTable ("table-perfgoal", perfgoal_table);
	
			provider.addLink ("export-perfgoal",
					getExportLink (registerResource (
							new ExportResource (getReport(), 
										"testcase_goals", perfgoal_table_model))));
		} else {
			
			provider.addBoolean ("analyze_perfgoals", false);
			
		}
		
	}

	@Override
	public String getTitle() {
		
		return (TextFactory.getText ("All_Pages"));
		
	}
	
	// Checks if any pages or transactions have been assigned a performance goal.
	
	private boolean isPerformanceGoalAnalysisEnabled() {

		// Returns true at the first page whose goal is not a NoPageDurationGoal, or the first
		// transaction on a PageAnalysisFacade page whose goal is not a NoTransactionDurationGoal;
		// other page types get only the page goal check, and an empty page list yields false.
		ITestcase testcase = _profile.getProfileEntry().getITestcase();
		
		for (PageStepAnalysisFacade page : _profile.getPages()) {
			
			PageDurationGoal page_goal = testcase.getDurationGoal (page.getPerformanceGoalTarget());
			if (!(page_goal instanceof NoPageDurationGoal)) {
				
				return (true);
				
			}
			
			if (page instanceof PageAnalysisFacade) {
				
				for (TransactionAnalysisFacade txn : ((PageAnalysisFacade) page).getTransactions()) {
					
					TransactionDurationGoal txn_goal = ((HTTPTestCase) testcase).getTransactionDurationGoal (txn.getTransaction());
					if (!(txn_goal instanceof NoTransactionDurationGoal)) {
						
						return (true);
						
					}
					
				}
				
			}
					
		}
		
		return (false);
		
	}

	/**
	 * Set once in the constructor; _profile scopes every chart and table to one profile entry,
	 * while _analysis supplies the metric set map and the detailed-duration check.
	 */
	private LoadtestAnalysisFacade _analysis;
	private ProfileEntryAnalysisFacade _profile;
	
	/**
	 * Section id passed to the ReportSection constructor by every instance.
	 */
	public static final String REPORT_ID = "Testcase";

}
