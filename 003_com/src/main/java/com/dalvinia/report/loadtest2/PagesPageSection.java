/*
 * Builds the report page for one web page of a testcase and nests one PageUrlSection for each
 * transaction of that page. The constructor registers the page in the report index and creates
 * those child sections. initializeDataProvider adds the summary strings and then calls the goal,
 * by-time and by-users helpers in turn, each of which adds its own keys to the same provider. The
 * goal part depends on the page's duration goal in the testcase. The other two parts depend on the
 * analyze_by_time and analyze_by_users flags already in the provider.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.provider.ReportTableColumn;

import java.util.Iterator;
import java.util.List;

public class PagesPageSection extends CompoundSection {
	private LoadtestAnalysisFacade _test_analysis;
	private PageAnalysisFacade _page_analysis;
	private ProfileEntryAnalysisFacade _entry_analysis;
	
	public static final String REPORT_ID = "pages-page";

	protected String getTemplateName() {
		return "loadtest/Pages-Page.html";
	}
	
	public PagesPageSection(ReportSection parent, LoadtestAnalysisFacade test_analysis, 
			ProfileEntryAnalysisFacade entry, PageAnalysisFacade page) {
		super(parent, REPORT_ID);
		_test_analysis = test_analysis;
		_entry_analysis = entry;
		_page_analysis = page;
		
		// The index entry is keyed by the page facade, while each PageUrlSection registers its own
		// transaction facade.
		getReport().getIndex().addEntry(page, this);
		
		// A null transaction list means no child sections are created. Otherwise the children
		// follow the list order. Each element is cast to TransactionAnalysisFacade, so any other
		// element type throws ClassCastException.
		List transactions = _page_analysis.getTransactions();
		if (transactions != null) {
			Iterator iter = transactions.iterator();
			while (iter.hasNext()) {
				TransactionAnalysisFacade txn = (TransactionAnalysisFacade) iter.next();
				addSection(new PageUrlSection(this, test_analysis, txn));
			}
		}
	}

	protected void initializeDataProvider(ReportSectionDataProvider provider) {
		super.initializeDataProvider(provider);

		provider.addLink("help_settings", getHelpLink("Load_Test_Settings.htm"));
		
		// Tells the template whether transaction detail sections exist; a page with a null or
		// empty transaction list reaches the else branch only if no other child sections were
		// added.
		if (getSectionList().size() > 0)
			provider.addBoolean("has_txn_details", true);
		else
			provider.addBoolean("has_txn_details", false);
		
		provider.addString("entry_name", _entry_analysis.getName());
		provider.addString("url", _page_analysis.getUrl());
		provider.addString("size", _page_analysis.getRecordedSize());
		// num_urls is the only value formatted here; the facade returns the other values already
		// as strings.
		provider.addString("num_urls", NumberUtil.formatInteger(_page_analysis.getNumberUrls()));
		provider.addString("base_dur", _page_analysis.getBaselineDuration());
		provider.addString("perf_goal", _page_analysis.getPerformanceGoal());
		
		// Unlike PageUrlSection, the attempts string is added only when the metric exists, while
		// the flag is written in both cases.
		if (_page_analysis.hasAttemptsMetric()) {
			provider.addBoolean("has_attempts", true);
			provider.addString("attempts", _page_analysis.getAttempts());
		} else
			provider.addBoolean("has_attempts", false);
		
		if (_page_analysis.hasCompletionsMetric()) { 
			provider.addBoolean("has_completions", true);
			provider.addString("completions", _page_analysis.getCompletions());
		} else
			provider.addBoolean("has_completions", false);
		
		provider.addString("successes_label", _page_analysis.getSuccessesLabel());
		provider.addString("successes", _page_analysis.getSuccesses());
		provider.addString("failures_label", _page_analysis.getFailuresLabel());
		provider.addString("failures", _page_analysis.getFailures());
		
		
		provider.addString("avg_dur", _page_analysis.getAverageDuration());
		provider.addString("tot_dur", _page_analysis.getTotalDuration());
		
		// Each helper writes its own keys. The by-time and by-users helpers add nothing when their
		// flag is false.
		analyzePerformanceGoals(provider);
		analyzeByTime(provider);
		analyzeByUsers(provider);
	}

	private void analyzePerformanceGoals(ReportSectionDataProvider provider) {
		// A NoPageDurationGoal for this page turns off the goal analysis. Any other goal object
		// causes the goal table to be built from the page facade.
		if (_entry_analysis.getProfileEntry().getTestcase().getPageDurationGoal(_page_analysis.getPage()) instanceof NoPageDurationGoal)
			provider.addBoolean("analyze_perfgoals", false);
		else {
			provider.addBoolean("analyze_perfgoals", true);
			
			MetricSetDefinition set_definition = _page_analysis.getPerformanceGoalMetricSetDefinition();
			MetricSet metric_set = _page_analysis.getPerformanceGoalMetricSet();
			MetricSetTabularModel model = new SimpleMetricSetTabularModel(set_definition, metric_set);
			
			provider.addLink("perfgoal_export", getExportLink(
					registerResource(new ExportResource(getReport(), "page_goals", model))));

			TabularDataListProvider table = new TabularDataListProvider(model, getReport().getMetricRenderingContext());
			// Same layout as in PageUrlSection: with 4 model columns the array holds 6 entries,
			// with index 0 LEFT and indexes 1 to 5 CENTER.
			ReportTableColumn.Alignment[] alignments = new ReportTableColumn.Alignment[model.getNumberColumns() + 2];
			alignments[0] = ReportTableColumn.Alignment.LEFT;
			for (int i = 1; i < alignments.length; i++) alignments[i] = ReportTableColumn.Alignment.CENTER;
			table.setColumnAlignment(alignments);
			provider.addTable("table_perfgoals", table);
		}
	}

	private void analyzeByTime(ReportSectionDataProvider provider) {
		if (provider.getBoolean("analyze_by_time")) {
			provider.addLink("duration_chart", getChartTag(
					registerResource(new ChartResource(getReport(), "duration",
							WpiChartFactory.createPageDurationMinMaxAvgChart(
									_test_analysis.getResult(), _page_analysis,
									_page_analysis.getSetDefinition(), _page_analysis.getMetricSet(), true, true, false)))));

			provider.addLink("failures_chart", getChartTag(
					registerResource(new ChartResource(getReport(), "failures",
							WpiChartFactory.createPageFailuresChart(
									_test_analysis.getResult(), 
									_page_analysis.getSetDefinition(), _page_analysis.getMetricSet(), true, true, false)))));

			// The detail chart is offered only when the time-based definition contains
			// PAGE_DURATION_DETAIL. Otherwise the template gets false and no chart resource is
			// registered.
			if (_page_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL) >= 0) {
				provider.addBoolean("has_detailed_durations", true);
				provider.addLink("detailed_duration_chart", getChartTag(
						registerResource(new ChartResource(getReport(), "page_detail",
								WpiChartFactory.createPageDurationDetailChart(
										_test_analysis.getResult(), _page_analysis, true, true)))));
			} else
				provider.addBoolean("has_detailed_durations", false);

			// The waiting-users chart needs both BUSY_USERS and RESOURCE_AVERAGE_WAIT_TIME. A
			// negative index from either lookup writes false instead.
			int ix1 = _page_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS);
			int ix2 = _page_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
			if (ix1 >= 0 && ix2 >= 0) {
				provider.addBoolean("has_waiting_users", true);				
				provider.addLink("waiting_users_chart", getChartTag(
						registerResource(new ChartResource(getReport(), "waiting_users",
								WpiChartFactory.createWaitingUsersChart(
										_test_analysis.getResult(), _page_analysis, _page_analysis.getSetDefinition(), _page_analysis.getMetricSet(),
										true, false, true)))));
			} else
				provider.addBoolean("has_waiting_users", false);

			
			// One model feeds both the export and the on-page time table.
			MetricSetTabularModel model = _page_analysis.getTableModel();
			
			provider.addLink("time_export", getExportLink(
					registerResource(new ExportResource(getReport(), "page", model))));

			provider.addTable("time_table",	new TabularDataListProvider(model, getReport().getMetricRenderingContext()));
		}
	}

	private void analyzeByUsers(ReportSectionDataProvider provider) {
		if (provider.getBoolean("analyze_by_users")) {
			MetricSet metric_set = _page_analysis.getUserLevelMetricSet();
			MetricSetDefinition set_definition = _page_analysis.getUserLevelMetricSetDefinition();
			
			provider.addLink("duration_byusers_chart", getChartTag(
					registerResource(new ChartResource(getReport(), "duration_by_users",
							WpiChartFactory.createPageDurationMinMaxAvgChart(_test_analysis.getResult(), _page_analysis, set_definition, metric_set, true, true, true)))));

			provider.addLink("failures_byusers_chart", getChartTag(
					registerResource(new ChartResource(getReport(), "failures_byusers",
							WpiChartFactory.createPageFailuresChart(_test_analysis.getResult(), set_definition, metric_set, true, true, true)))));
			
			// The metrics are looked up in the time-based set definition, while the chart itself
			// is built from the user-level set_definition and metric_set.
			int ix1 = _page_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS);
			int ix2 = _page_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
			if (ix1 >= 0 && ix2 >= 0) {
				provider.addBoolean("has_waiting_users_byusers", true);				
				provider.addLink("waitingusers_byusers_chart", getChartTag(
						registerResource(new ChartResource(getReport(), "waiting_users_by_users",
								WpiChartFactory.createWaitingUsersChart(
										_test_analysis.getResult(), _page_analysis, set_definition, metric_set,
										true, true, true)))));
			} else
				provider.addBoolean("has_waiting_users_byusers", false);
			
			// The model restricts the by-users table and its export to the metrics in
			// REPORT_PAGE_USERCAP_METRICS. The same instance serves both.
			CustomMetricSetTabularModel model = new CustomMetricSetTabularModel(set_definition, metric_set, PredefinedMetricDefinition.REPORT_PAGE_USERCAP_METRICS);
			
			provider.addTable("byusers_table", 
					new TabularDataListProvider(model, getReport().getMetricRenderingContext()));
			

			provider.addLink("byusers_export", getExportLink(
					registerResource(new ExportResource(getReport(), "page_users", model))));
		}
	}
	
	/**
	 * The title is the localized label followed by the page name; the link text is the bare name.
	 */
	public String getTitle() {
		return TextFactory.getText("Page_Analysis") + ": " + _page_analysis.getName();
	}
	
	public String getSectionLinkText() {
		return _page_analysis.getName();
	}
}
