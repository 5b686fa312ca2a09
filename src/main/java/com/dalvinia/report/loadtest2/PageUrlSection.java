/*
 * Produces the analysis page for one transaction. The page is kept out of its parent's display and
 * registered in the report index. The constructor builds an error table holding only the playback
 * errors whose metric set resolves to this section's transaction. initializeDataProvider fills the
 * template with the transaction's summary strings and an optional performance-goal table. It also
 * adds user-level and time-based tables and charts, each selected by the analyze_by_users and
 * analyze_by_time flags, and the prebuilt error table. Both facades are stored in fields because
 * the error filter and the later data-provider calls read them.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestErrorsAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.failures.ErrorFilter;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.provider.ReportTableColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Report section that displays the analysis of a single transaction
 * </p>
 */
public class PageUrlSection extends ReportSection {
	private LoadtestAnalysisFacade _test_analysis;
	private TransactionAnalysisFacade _txn_analysis;
	/**
	 * The error table model is built once in the constructor from the filtered errors and reused
	 * whenever the data provider is initialized.
	 */
	private MetricSetTabularModel _table_model;
	
	public static final String REPORT_ID = "page-url";
	
	/**
	 * Constructs the section
	 * @param parent parent section
	 * @param analysis load test analysis facade
	 * @param txn_analysis transaction analysis facade
	 */
	public PageUrlSection(ReportSection parent, final LoadtestAnalysisFacade analysis, TransactionAnalysisFacade txn_analysis) {
		super(parent, REPORT_ID);
		_test_analysis = analysis;
		_txn_analysis = txn_analysis;
		setShowInParent(false);
		// Maps this transaction's facade to this section in the report index.
		getReport().getIndex().addEntry(txn_analysis, this);
		
		// The anonymous filter reads the _test_analysis and _txn_analysis fields, so both must be
		// assigned before this point. It keeps only PlaybackError instances and drops every other
		// error type.
		LoadtestErrorsAnalysisFacade errors_analysis = new LoadtestErrorsAnalysisFacade(analysis, new ErrorFilter() {
			public List<Error> filter(List<Error> errors) {
				List<Error> filtered = new ArrayList<Error>();
				for (Error error : errors) {
					if (error instanceof PlaybackError) {
						// Transactions are compared by reference. An error is kept only when the
						// lookup by its metric set id returns the very object held by the
						// transaction facade, and a null result or a distinct but equal object
						// excludes it.
						if (_test_analysis.getResult().findTransaction(((PlaybackError)error).getMetricSetId()) == _txn_analysis.getTransaction()) {
							filtered.add(error);
						}
					}
				}
				return filtered;
			}
		}, false);
		_table_model = errors_analysis.getTableModel();
	}
	
	@Override
	protected String getTemplateName() {
		return "loadtest/Page-Url.html";
	}

	@Override
	protected void initializeDataProvider(ReportSectionDataProvider provider) {
		super.initializeDataProvider(provider);
		
		provider.addString("testcase", _txn_analysis.getTestcase());
		provider.addString("page", _txn_analysis.getPage());
		provider.addString("url", _txn_analysis.getUrl());
		provider.addString("recorded_size", _txn_analysis.getRecordedSize());
		provider.addString("recorded_dur", _txn_analysis.getBaselineDuration());
		provider.addString("perf_goal", _txn_analysis.getPerformanceGoal());
		provider.addString("failure_goal", _txn_analysis.getFailureRateGoal());
		provider.addString("errors", _txn_analysis.getErrors());
		provider.addString("attempts", _txn_analysis.getAttempts());
		provider.addString("completions", _txn_analysis.getCompletions());
		provider.addString("successes", _txn_analysis.getSuccesses());
		provider.addString("successes_label", _txn_analysis.getSuccessesLabel());
		provider.addString("failures", _txn_analysis.getFailures());
		provider.addString("failures_label", _txn_analysis.getFailuresLabel());
		provider.addString("avg_dur", _txn_analysis.getAverageDuration());
		provider.addString("total_dur", _txn_analysis.getTotalDuration());
		
		provider.addBoolean("has_attempts", _txn_analysis.hasAttemptsMetric());
		provider.addBoolean("has_completions", _txn_analysis.hasCompletionsMetric());

		// When goal analysis is off, only the false perf_goals flag is written and no goal table
		// or export link is added.
		if (_txn_analysis.isPerformanceGoalAnalysisEnabled()) {
			provider.addBoolean("perf_goals", true);
			
			MetricSetDefinition perfgoal_metric_def = _txn_analysis.getPerformanceGoalMetricSetDefinition();
			IMetricSet perfgoal_metric_set = _txn_analysis.getPerformanceGoalMetricSet();
			MetricSetTabularModel table_model_perfgoals = new SimpleMetricSetTabularModel(perfgoal_metric_def, perfgoal_metric_set);
			
			provider.addLink("perfgoals_export", getExportLink(registerResource(new ExportResource(getReport(), "txn_goals", table_model_perfgoals))));
			
			TabularDataListProvider perfgoals_table = new TabularDataListProvider(table_model_perfgoals, getReport().getMetricRenderingContext());
			provider.addTable("perfgoals_table", perfgoals_table);
			int num_columns = table_model_perfgoals.getNumberColumns();
			// The array has two more slots than the model has columns; the first is LEFT and all
			// others CENTER. For example, 3 model columns give 5 entries: LEFT, CENTER, CENTER,
			// CENTER, CENTER.
			ReportTableColumn.Alignment[] alignment = new ReportTableColumn.Alignment[num_columns + 2];
			alignment[0] = ReportTableColumn.Alignment.LEFT;
			for (int i = 1; i < alignment.length; ++i) {
				alignment[i] = ReportTableColumn.Alignment.CENTER;
			}
			perfgoals_table.setColumnAlignment(alignment);
		}
		else {
			provider.addBoolean("perf_goals", false);
		}

		// The transaction's own failure rate goal takes precedence, and the load profile's goal is
		// used only when the transaction has none. The chosen goal is passed to both failures
		// charts below.
		FailureRateGoal goal = _txn_analysis.getTransaction().getFailureRateGoal();
		if (goal == null) {
			goal = _txn_analysis.getTestAnalysis().getResult().getLoadProfile().getFailureRateGoal();
		}
		
		// This method never writes analyze_by_users or analyze_by_time, so both flags must already
		// be in the provider when they are read here.
		if (provider.getBoolean("analyze_by_users")) {
			IMetricSet userlevel_metric_set = _txn_analysis.getUserLevelMetricSet();
			MetricSetDefinition userlevel_metric_def = _txn_analysis.getUserLevelMetricSetDefinition();
			// The table is limited to the REPORT_TXN_USERCAP_METRICS list, while the charts below
			// receive the full user-level definition and metric set.
			MetricSetTabularModel table_model_by_users = new CustomMetricSetTabularModel(userlevel_metric_def, userlevel_metric_set, 
					PredefinedMetricDefinition.REPORT_TXN_USERCAP_METRICS);
			provider.addLink("by_users_export", getExportLink(registerResource(new ExportResource(getReport(), "txn_byusers", table_model_by_users))));
			provider.addTable("by_users_table", new TabularDataListProvider(table_model_by_users, getReport().getMetricRenderingContext()));
			provider.addLink("duration_byusers_chart", getChartTag(registerResource(new ChartResource(getReport(), "txn_dur_byusers", 
					WpiChartFactory.createTransactionDurationMinMaxAvgChart(_txn_analysis, userlevel_metric_def, userlevel_metric_set, true, true, true)))));
			provider.addLink("failures_byusers_chart", getChartTag(registerResource(new ChartResource(getReport(), "txn_failures_byusers", 
					WpiChartFactory.createTransactionFailuresChart(_test_analysis, userlevel_metric_def, userlevel_metric_set, true, true, true, goal)))));
			// The waiting-user chart is added only when the transaction's time-based set
			// definition contains both the busy-users and the average-wait-time metrics, even in
			// this user-level branch. The flag is only ever set to true here, never false.
			if (_txn_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS) >= 0 
					&& _txn_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME) >= 0) {
				provider.addBoolean("has_waiting_user_by_users", true);
				provider.addLink("waiting_user_by_users_chart", getChartTag(registerResource(new ChartResource(getReport(), "txn_waiting_byusers", 
						WpiChartFactory.createWaitingUsersChart(_txn_analysis, userlevel_metric_def, userlevel_metric_set, true, true, true)))));
			}
		}
		// Can run together with the user-level block above when both flags are true, since the two
		// blocks write different keys.
		if (provider.getBoolean("analyze_by_time")) {
			MetricSetTabularModel table_model_by_time = _txn_analysis.getTableModel();
			provider.addLink("export", getExportLink(registerResource(new ExportResource(getReport(), "txn", table_model_by_time))));
			// The displayed table wraps the model in an AbbreviatedTabularDataProvider, while the
			// export registered just above uses the full, unwrapped model.
			provider.addTable("table", new TabularDataListProvider(new AbbreviatedTabularDataProvider(table_model_by_time), getReport().getMetricRenderingContext()));
			provider.addLink("duration_chart", getChartTag(registerResource(new ChartResource(getReport(), "txn_dur", 
					WpiChartFactory.createTransactionDurationMinMaxAvgChart(_txn_analysis, _txn_analysis.getSetDefinition(), _txn_analysis.getMetricSet(), true, true, false)))));
			provider.addLink("failures_chart", getChartTag(registerResource(new ChartResource(getReport(), "txn_failures", 
					WpiChartFactory.createTransactionFailuresChart(_test_analysis, _txn_analysis.getSetDefinition(), _txn_analysis.getMetricSet(), true, true, false, goal)))));
			// This is the same two-metric check as in the user-level block, and here too the flag
			// is set only when the check passes.
			if (_txn_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS) >= 0 
					&& _txn_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME) >= 0) {
				provider.addBoolean("has_waiting_users", true);
				provider.addLink("waiting_users_chart", getChartTag(registerResource(new ChartResource(getReport(), "txn_waiting", 
						WpiChartFactory.createWaitingUsersChart(_txn_analysis, _txn_analysis.getSetDefinition(), _txn_analysis.getMetricSet(), true, false, true)))));
			}
		}
		
		// Added whatever the analysis flags are, using the model already filtered to this
		// transaction's playback errors, with all three column alignments set to LEFT.
		TabularDataListProvider error_table = new TabularDataListProvider(_table_model, getReport().getMetricRenderingContext());
		error_table.setColumnAlignment(new ReportTableColumn.Alignment[] { ReportTableColumn.Alignment.LEFT, ReportTableColumn.Alignment.LEFT, ReportTableColumn.Alignment.LEFT });
		provider.addTable("error_table", error_table);
	}
	
	@Override
	public String getTitle() {
		// The title puts the localized Transaction_Analysis text before the transaction name,
		// whereas getSectionLinkText returns the name alone.
		return TextFactory.getText("Transaction_Analysis") + ": " + _txn_analysis.getName();
	}
	
	@Override
	public String getSectionLinkText() {
		return _txn_analysis.getName();
	}
}
