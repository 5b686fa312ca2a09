/*
 * Builds the report page for one transaction of a page and fills its template with data. The
 * constructor registers the section in the report index under the transaction facade.
 * initializeDataProvider then adds the transaction's summary strings, followed by the
 * performance-goal, by-users and by-time tables, export links and charts. The by-users and by-time
 * parts read the analyze_by_users and analyze_by_time flags from the provider rather than setting
 * them, so those flags must already be present when this method runs. The load-test facade only
 * supplies the result used by the charts; everything else comes from the transaction facade.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.provider.ReportTableColumn;

public class PageUrlSection extends ReportSection {
	private LoadtestAnalysisFacade _test_analysis;
	private TransactionAnalysisFacade _txn_analysis;
	
	public static final String REPORT_ID = "page-url";

	protected String getTemplateName() {
		return "loadtest/Page-Url.html";
	}
	
	public PageUrlSection(ReportSection parent, LoadtestAnalysisFacade test_analysis, TransactionAnalysisFacade txn_analysis) {
		super(parent, REPORT_ID);
		_test_analysis = test_analysis;
		_txn_analysis = txn_analysis;
		// The section is flagged not to show inside its parent; the index entry added next is
		// registered under the transaction facade.
		setShowInParent(false);
		
		getReport().getIndex().addEntry(txn_analysis, this);
	}

	protected void initializeDataProvider(ReportSectionDataProvider provider) {
		super.initializeDataProvider(provider);

		// The facade hands back ready-formatted strings, and the template looks them up by these
		// keys, so renaming a key breaks the template.
		provider.addString("testcase", _txn_analysis.getTestcase());
		provider.addString("page", _txn_analysis.getPage());
		provider.addString("url", _txn_analysis.getUrl());
		provider.addString("recorded_size", _txn_analysis.getRecordedSize());
		provider.addString("recorded_dur", _txn_analysis.getBaselineDuration());
		provider.addString("perf_goal", _txn_analysis.getPerformanceGoal());
		
		provider.addString("errors", _txn_analysis.getErrors());
		
		provider.addString("attempts", _txn_analysis.getAttempts());
		provider.addString("completions", _txn_analysis.getCompletions());
		
		provider.addString("successes", _txn_analysis.getSuccesses());
		provider.addString("successes_label", _txn_analysis.getSuccessesLabel());
		
		provider.addString("failures", _txn_analysis.getFailures());
		provider.addString("failures_label", _txn_analysis.getFailuresLabel());
		
		provider.addString("avg_dur", _txn_analysis.getAverageDuration());
		provider.addString("total_dur", _txn_analysis.getTotalDuration());
		
		// The attempts and completions strings above are added unconditionally; these flags let
		// the template decide whether to show them.
		provider.addBoolean("has_attempts", _txn_analysis.hasAttemptsMetric());
		provider.addBoolean("has_completions", _txn_analysis.hasCompletionsMetric());
		
		// Performance Goals
		if (_txn_analysis.isPerformanceGoalAnalysisEnabled()) {
			// perf_goals is written in both branches, so the template always finds the flag.
			provider.addBoolean("perf_goals", true);
			
			MetricSetDefinition definition = _txn_analysis.getPerformanceGoalMetricSetDefinition();
			MetricSet metrics = _txn_analysis.getPerformanceGoalMetricSet();
			// The same model instance backs both the CSV-style export resource and the on-page
			// table.
			MetricSetTabularModel model = new SimpleMetricSetTabularModel(definition, metrics);
			
			provider.addLink("perfgoals_export", getExportLink(
					registerResource(new ExportResource(getReport(), "txn_goals", model))));

			TabularDataListProvider table = new TabularDataListProvider(model, getReport().getMetricRenderingContext());
			provider.addTable("perfgoals_table", table);
			// The array holds two more entries than the model reports columns: the first is
			// left-aligned and all the rest are centred. For example, a model with 3 columns gives
			// 5 entries: index 0 LEFT and indexes 1 to 4 CENTER.
			ReportTableColumn.Alignment[] alignments = new ReportTableColumn.Alignment[model.getNumberColumns() + 2];
			alignments[0] = ReportTableColumn.Alignment.LEFT;
			for (int i = 1; i < alignments.length; i++) alignments[i] = ReportTableColumn.Alignment.CENTER;
			table.setColumnAlignment(alignments);
		} else {
			provider.addBoolean("perf_goals", false);
		}
		
		// This block uses the user-level metric set and definition, not the time-based ones used
		// under analyze_by_time.
		if (provider.getBoolean("analyze_by_users")) {
			MetricSet metrics = _txn_analysis.getUserLevelMetricSet();
			MetricSetDefinition definition = _txn_analysis.getUserLevelMetricSetDefinition();
			
			// The custom model limits the table and the export to the metrics listed in
			// REPORT_TXN_USERCAP_METRICS.
			CustomMetricSetTabularModel model = new CustomMetricSetTabularModel(definition, metrics, 
					PredefinedMetricDefinition.REPORT_TXN_USERCAP_METRICS);
			
			provider.addLink("by_users_export", getExportLink(
					registerResource(new ExportResource(getReport(), "txn_byusers", model))));

			provider.addTable("by_users_table", 
					new TabularDataListProvider(model, getReport().getMetricRenderingContext()));

			
			// The three trailing booleans are all true here; the by-time version of this chart
			// below passes false as the last one.
			provider.addLink("duration_byusers_chart", getChartTag(
					registerResource(new ChartResource(getReport(), "txn_dur_byusers",
							WpiChartFactory.createTransactionDurationMinMaxAvgChart(
									_test_analysis.getResult(), _txn_analysis, definition, metrics, true, true, true)))));

			provider.addLink("failures_byusers_chart", getChartTag(
					registerResource(new ChartResource(getReport(), "txn_failures_byusers",
							WpiChartFactory.createTransactionFailuresChart(
									_test_analysis.getResult(), definition, metrics, true, true, true)))));

			// The check runs against the time-based set definition, although the chart is built
			// from the user-level definition. findDefinitionIndex gives a negative index for a
			// metric that is absent. When either metric is missing, has_waiting_user_by_users is
			// never written.
			int ix1 = _txn_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS);
			int ix2 = _txn_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
			if (ix1 >= 0 && ix2 >= 0) {
				provider.addBoolean("has_waiting_user_by_users", true);				
				provider.addLink("waiting_user_by_users_chart", getChartTag(
						registerResource(new ChartResource(getReport(), "txn_waiting_byusers",
								WpiChartFactory.createWaitingUsersChart(
										_test_analysis.getResult(), _txn_analysis, definition, metrics, true, true, true)))));
			}
		}
		
		if (provider.getBoolean("analyze_by_time")) {
			// The facade's own table model is used for both the export and the table, so the two
			// show the same rows.
			MetricSetTabularModel table_model = _txn_analysis.getTableModel();

			provider.addLink("export", getExportLink(
					registerResource(new ExportResource(getReport(), "txn", table_model))));
	
			provider.addTable("table", new TabularDataListProvider(table_model, getReport().getMetricRenderingContext()));
	
			
			provider.addLink("duration_chart", getChartTag(
					registerResource(new ChartResource(getReport(), "txn_dur",
							WpiChartFactory.createTransactionDurationMinMaxAvgChart(
									_test_analysis.getResult(), _txn_analysis, _txn_analysis.getSetDefinition(), _txn_analysis.getMetricSet(),
									true, true, false)))));

			provider.addLink("failures_chart", getChartTag(
					registerResource(new ChartResource(getReport(), "txn_failures",
							WpiChartFactory.createTransactionFailuresChart(
									_test_analysis.getResult(), _txn_analysis.getSetDefinition(), _txn_analysis.getMetricSet(),
									true, true, false)))));
			
			
			int ix1 = _txn_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS);
			int ix2 = _txn_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
			if (ix1 >= 0 && ix2 >= 0) {
				provider.addBoolean("has_waiting_users", true);				
				// This chart passes true, false, true, unlike the by-users waiting chart, which
				// passes all true.
				provider.addLink("waiting_users_chart", getChartTag(
						registerResource(new ChartResource(getReport(), "txn_waiting",
								WpiChartFactory.createWaitingUsersChart(
										_test_analysis.getResult(), _txn_analysis, _txn_analysis.getSetDefinition(), _txn_analysis.getMetricSet(),
										true, false, true)))));
			}
		}
	}
	
	/**
	 * The title puts the localized label in front of the transaction name; the link text uses the
	 * bare name.
	 */
	public String getTitle() {
		return TextFactory.getText("Transaction_Analysis") + ": " + _txn_analysis.getName();
	}
	
	public String getSectionLinkText() {
		return _txn_analysis.getName();
	}
}
