/*
 * Builds the report page for one transaction's analysis. The constructor files the section in the
 * report index under the transaction analysis and keeps it off its parent's page.
 * initializeDataProvider then fills the template's data provider with the transaction's summary
 * strings and, depending on flags, adds a performance-goal table, per-user-level tables and
 * charts, and over-time tables and charts. Each table or chart is wrapped in an ExportResource or
 * ChartResource and passed to registerResource. The returned id is turned into a link by
 * getExportLink or getChartTag and added under a template key.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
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

public class PageUrlSection extends ReportSection
{
    public PageUrlSection(ReportSection parent, LoadtestAnalysisFacade analysis, TransactionAnalysisFacade txn_analysis)
    {
        super(parent, REPORT_ID);
        _test_analysis = analysis;
        _txn_analysis = txn_analysis;
        
        // Hidden from the parent's page; the index entry added next ties this section to its
        // transaction analysis.
        setShowInParent(false);
        
        getReport().getIndex().addEntry(txn_analysis, this);
    }
    
    @Override
    protected String getTemplateName()
    {
        return("loadtest/Page-Url.html");
    }
    
    @Override
    protected void initializeDataProvider(ReportSectionDataProvider provider)
    {
        // The superclass fills the provider first. The analyze_by_users and analyze_by_time flags
        // read further down are looked up in the provider itself, so they must be present in it by
        // this point.
        super.initializeDataProvider(provider);

        // Summary values go to the template as the strings the transaction analysis supplies. The
        // two has_ booleans tell the template whether attempt and completion metrics exist.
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
        provider.addBoolean("has_attempts", _txn_analysis.hasAttemptsMetric());
        provider.addBoolean("has_completions", _txn_analysis.hasCompletionsMetric());

        // perf_goals is written in both branches, so the template always finds the flag; the goal
        // table and its export link are only built when goal analysis is enabled.
        if (_txn_analysis.isPerformanceGoalAnalysisEnabled()) {
            provider.addBoolean("perf_goals", true);
            
            MetricSetDefinition perfgoal_metric_def = _txn_analysis.getPerformanceGoalMetricSetDefinition();
            IMetricSet perfgoal_metric_set = _txn_analysis.getPerformanceGoalMetricSet();
            MetricSetTabularModel table_model_perfgoals = new SimpleMetricSetTabularModel(perfgoal_metric_def, perfgoal_metric_set);
            
            // export link
            provider.addLink("perfgoals_export", getExportLink(registerResource(new ExportResource(getReport(), "txn_goals", table_model_perfgoals))));
            
            // table
            TabularDataListProvider perfgoals_table = new TabularDataListProvider(table_model_perfgoals, getReport().getMetricRenderingContext());
            provider.addTable("perfgoals_table", perfgoals_table);
            
            // set the column alignment
            int num_columns = table_model_perfgoals.getNumberColumns();
            // One alignment entry per model column plus two more, the first left-aligned and the
            // rest centered; with 3 model columns the array holds 5 entries, LEFT followed by four
            // CENTER.
            ReportTableColumn.Alignment[] alignment = new ReportTableColumn.Alignment[num_columns + 2];
            alignment[0] = ReportTableColumn.Alignment.LEFT;
            for (int i = 1; i < alignment.length; i++) {
                alignment[i] = ReportTableColumn.Alignment.CENTER;
            }
            perfgoals_table.setColumnAlignment(alignment);
        } else {
            provider.addBoolean("perf_goals", false);
        }

        // Per-user-level view: a custom tabular model built with REPORT_TXN_USERCAP_METRICS, its
        // export link and table, and duration and failure charts drawn from the user-level metric
        // set.
        if (provider.getBoolean("analyze_by_users"))
        {
            IMetricSet userlevel_metric_set = _txn_analysis.getUserLevelMetricSet();

            MetricSetDefinition userlevel_metric_def = _txn_analysis.getUserLevelMetricSetDefinition();
            MetricSetTabularModel table_model_by_users = new CustomMetricSetTabularModel(userlevel_metric_def, userlevel_metric_set, PredefinedMetricDefinition.REPORT_TXN_USERCAP_METRICS);
            provider.addLink("by_users_export", getExportLink(registerResource(new ExportResource(getReport(), "txn_byusers", table_model_by_users))));
            provider.addTable("by_users_table", new TabularDataListProvider(table_model_by_users, getReport().getMetricRenderingContext()));

            provider.addLink("duration_byusers_chart", getChartTag(registerResource(new ChartResource(getReport(), "txn_dur_byusers", WpiChartFactory.createTransactionDurationMinMaxAvgChart(_txn_analysis, userlevel_metric_def, userlevel_metric_set, true, true, true)))));
            // The failure charts here and in the by-time branch take the load-test analysis
            // instead of the transaction analysis; they are the only readers of _test_analysis.
            provider.addLink("failures_byusers_chart", getChartTag(registerResource(new ChartResource(getReport(), "txn_failures_byusers", WpiChartFactory.createTransactionFailuresChart(_test_analysis, userlevel_metric_def, userlevel_metric_set, true, true, true)))));

            // and another waiting users chart if we have waiting metrics
            if (_txn_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS) >= 0 && 
                _txn_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME) >= 0) 
            {
                // The waiting chart needs both the busy-users and average-wait-time metrics in the
                // transaction's set definition. When either is missing, has_waiting_user_by_users
                // is not set here at all.
                provider.addBoolean("has_waiting_user_by_users", true);
                provider.addLink("waiting_user_by_users_chart", getChartTag(registerResource(new ChartResource(getReport(), "txn_waiting_byusers", WpiChartFactory.createWaitingUsersChart(_txn_analysis, userlevel_metric_def, userlevel_metric_set, true, true, true)))));
            }
        }

        // Over-time view: the transaction's own table model is exported in full, while the on-page
        // table wraps it in AbbreviatedTabularDataProvider.
        if (provider.getBoolean("analyze_by_time")) 
        {
            MetricSetTabularModel table_model_by_time = _txn_analysis.getTableModel();
            provider.addLink("export", getExportLink(registerResource(new ExportResource(getReport(), "txn", table_model_by_time))));
            provider.addTable("table", new TabularDataListProvider(new AbbreviatedTabularDataProvider(table_model_by_time), getReport().getMetricRenderingContext()));

            // These charts use the transaction's full set definition and metric set rather than
            // the user-level ones, and pass false as the last flag where the by-users charts pass
            // true.
            provider.addLink("duration_chart", getChartTag(registerResource(new ChartResource(getReport(), "txn_dur", WpiChartFactory.createTransactionDurationMinMaxAvgChart(_txn_analysis, _txn_analysis.getSetDefinition(), _txn_analysis.getMetricSet(), true, true, false)))));
            provider.addLink("failures_chart", getChartTag(registerResource(new ChartResource(getReport(), "txn_failures", WpiChartFactory.createTransactionFailuresChart(_test_analysis, _txn_analysis.getSetDefinition(), _txn_analysis.getMetricSet(), true, true, false)))));

            // waiting user chart is optional
            if (_txn_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS) >= 0 && 
                _txn_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME) >= 0) 
            {
                // Same two-metric test as the by-users branch, but this waiting chart is built
                // with flags true, false, true, unlike the three trues of the by-users variant.
                provider.addBoolean("has_waiting_users", true);
                provider.addLink("waiting_users_chart", getChartTag(registerResource(new ChartResource(getReport(), "txn_waiting", WpiChartFactory.createWaitingUsersChart(_txn_analysis, _txn_analysis.getSetDefinition(), _txn_analysis.getMetricSet(), true, false, true)))));
            }
        }
    }
    
    @Override
    public String getTitle()
    {
        // The localized Transaction_Analysis text, a colon, then the transaction's name; the link
        // text below drops the prefix and uses the name alone.
        return TextFactory.getText("Transaction_Analysis") + ": " + _txn_analysis.getName();
    }
    
    @Override
    public String getSectionLinkText() {
        return _txn_analysis.getName();
    }

    /**
     * Whole-test analysis, read only by the two failure charts.
     */
    private LoadtestAnalysisFacade _test_analysis;
    
    /**
     * Source of the summary strings, the tables, most chart data and the index key.
     */
    private TransactionAnalysisFacade _txn_analysis;
    
    /**
     * Passed to the superclass constructor as this section's id.
     */
    public static final String REPORT_ID = "page-url";
}
