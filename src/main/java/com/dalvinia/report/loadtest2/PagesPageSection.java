/*
 * Builds the report section for one page or step of a profile entry. For a web page
 * (PageAnalysisFacade), the constructor adds one PageUrlSection per transaction and prepares an
 * error table model limited to playback errors from that page's transactions. Other step kinds get
 * neither. initializeDataProvider then fills template values: summary figures, a URL block for web
 * pages, and optional goal, by-time and by-user charts, tables and export links, each registered
 * as a report resource. The by-time and by-user blocks depend on provider flags that this class
 * reads but never sets.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestErrorsAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.failures.ErrorFilter;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.provider.ReportTableColumn.Alignment;

import java.util.ArrayList;
import java.util.List;

/**
 * Analysis of a Page (or step) to display in a report.
 */
public class PagesPageSection
    extends CompoundSection
{
    private LoadtestAnalysisFacade _test_analysis;
    private PageStepAnalysisFacade _page_step_analysis;
    private ProfileEntryAnalysisFacade _entry_analysis;
    /**
     * Set only in the constructor and only for web pages, so it stays null for other steps. That
     * is why the error table is added only for PageAnalysisFacade.
     */
    private MetricSetTabularModel _table_model;
    public static final String REPORT_ID = "pages-page";

    public PagesPageSection(ReportSection parent, LoadtestAnalysisFacade test_analysis, 
                            ProfileEntryAnalysisFacade entry_analysis, PageStepAnalysisFacade page_step_analysis)
    {
        super(parent, REPORT_ID);
        _test_analysis = test_analysis;
        _entry_analysis = entry_analysis;
        _page_step_analysis = page_step_analysis;

        // The index entry is keyed by the page step analysis object itself, not by the string ID.
        getReport().getIndex().addEntry(page_step_analysis, this);
        
        if (_page_step_analysis instanceof PageAnalysisFacade) {
            final PageAnalysisFacade page_analysis = (PageAnalysisFacade)_page_step_analysis;
            
            List<TransactionAnalysisFacade> txn_analysis_list = page_analysis.getTransactions();
            // A null transaction list is treated like an empty one, and no URL subsections are
            // added.
            if (txn_analysis_list != null) {
                for (TransactionAnalysisFacade txn_analysis : txn_analysis_list) {
                    addSection(new PageUrlSection(this, test_analysis, txn_analysis));
                }
            }
            
            //
            // Error Table group
            //
            
            ErrorFilter error_filter = new ErrorFilter() {
                // Keeps only PlaybackErrors whose metric set ID resolves to a transaction in this
                // page's transaction list. Every other error type is dropped. The page and the
                // test result are looked up on each call, not captured when the filter is built.
                public List<com.aldelix.util.Error> filter(List<com.aldelix.util.Error> errors)
                {
                    List<com.aldelix.util.Error> filtered = new ArrayList<com.aldelix.util.Error>();
                    for (com.aldelix.util.Error error : errors) {
                        if (error instanceof PlaybackError) {
                            // Include all PlaybackErrors for that page's transactions
                            WebPage page = page_analysis.getPage();
                            HttpTransaction error_txn = _test_analysis.getResult().findTransaction(((PlaybackError)error).getMetricSetId());
                            // An ID that matches no transaction in the result yields null, and
                            // that error is excluded before the page list is consulted.
                            if (error_txn != null && page.getTransactions().contains(error_txn)) {
                                filtered.add(error);
                            }
                        }
                    }
                    return filtered;
                }
            };
            // The filter is handed to the errors analysis together with the whole test analysis.
            // Only the resulting table model is kept, for initializeDataProvider.
            LoadtestErrorsAnalysisFacade errors_analysis = new LoadtestErrorsAnalysisFacade(_test_analysis, error_filter, true);
            _table_model = errors_analysis.getTableModel();
        }
    }

    protected String getTemplateName()
    {
        return "loadtest/Pages-Page.html";
    }

    public String getTitle()
    {
        // For a step named Login this gives the localized "Page_Analysis" text, then ": Login".
        return new StringBuilder().append(TextFactory.getText("Page_Analysis")).append(": ").append(_page_step_analysis.getName()).toString();
    }

    public String getSectionLinkText()
    {
        // Only the bare name is returned, without the prefix that the title carries.
        return _page_step_analysis.getName();
    }

    protected void initializeDataProvider(ReportSectionDataProvider provider)
    {
        super.initializeDataProvider(provider);

        provider.addLink("help_settings", getHelpLink("Load_Test_Settings.htm"));

        // In this class children come only from the constructor's PageUrlSections, one per
        // transaction. So this flag is true only for a web page whose transaction list was
        // non-empty.
        if (getSectionList().size() > 0) {
            provider.addBoolean("has_txn_details", true);
        }
        else {
            provider.addBoolean("has_txn_details", false);
        }
        
        provider.addString("entry_name", _entry_analysis.getName());
        
        // url, size and num_urls exist only for web pages, so templates must test is_webpage
        // before reading them. The URL count is formatted through NumberUtil.
        if (_page_step_analysis instanceof PageAnalysisFacade) {
            provider.addBoolean("is_webpage", true);
            provider.addString("url", ((PageAnalysisFacade)_page_step_analysis).getUrl());
            provider.addString("size", ((PageAnalysisFacade)_page_step_analysis).getRecordedSize());
            provider.addString("num_urls", NumberUtil.formatInteger(((PageAnalysisFacade)_page_step_analysis).getNumberUrls()));
        }
        else {
            provider.addBoolean("is_webpage", false);
        }

        provider.addString("base_dur", _page_step_analysis.getBaselineDuration());
        provider.addString("perf_goal", _page_step_analysis.getPerformanceGoal());

        // Attempts and completions are optional metrics. When one is missing its flag is false and
        // its value key is not added at all.
        if (_page_step_analysis.hasAttemptsMetric()) {
        	provider.addBoolean("has_attempts", true);
        	provider.addString("attempts", _page_step_analysis.getAttempts());
        }
        else {
        	provider.addBoolean("has_attempts", false);
        }
        
        if (_page_step_analysis.hasCompletionsMetric()) {
        	provider.addBoolean("has_completions", true);
        	provider.addString("completions", _page_step_analysis.getCompletions());
        }
        else {
        	provider.addBoolean("has_completions", false);
        }
        
        // Labels come from the analysis together with their values, so the wording can differ from
        // step to step.
        provider.addString("successes_label", _page_step_analysis.getSuccessesLabel());
        provider.addString("successes", _page_step_analysis.getSuccesses());
        provider.addString("failures_label", _page_step_analysis.getFailuresLabel());
        provider.addString("failures", _page_step_analysis.getFailures());
        provider.addString("avg_dur", _page_step_analysis.getAverageDuration());
        provider.addString("tot_dur", _page_step_analysis.getTotalDuration());

        // Each helper adds its own flag plus keys that are present only when that flag is true.
        analyzePerformanceGoals(provider);
        analyzeByTime(provider);
        analyzeByUsers(provider);
        
        //
        // Add Error table (web pages only, the only steps with an error table model)
        //
        
        if (_page_step_analysis instanceof PageAnalysisFacade) {
            TabularDataListProvider error_table = new TabularDataListProvider(_table_model, getReport().getMetricRenderingContext());
            // Exactly three fixed alignment entries are given here, unlike the per-column array
            // built in analyzePerformanceGoals.
            error_table.setColumnAlignment(new Alignment[] {Alignment.LEFT, Alignment.LEFT, Alignment.LEFT});
            provider.addTable("error_table", error_table);
        }
    }
    
    /*
     * Performance goal analysis
     */
    private void analyzePerformanceGoals(ReportSectionDataProvider provider)
    {
        // The goal is looked up on the entry's testcase by the step's goal target. A
        // NoPageDurationGoal result means no goal applies, and then only analyze_perfgoals=false
        // is written.
        PageDurationGoal goal = _entry_analysis.getProfileEntry().getITestcase().getDurationGoal(_page_step_analysis.getPerformanceGoalTarget());
        if (! (goal instanceof NoPageDurationGoal)) {
            provider.addBoolean("analyze_perfgoals", true);
                
            MetricSetDefinition perfgoal_metric_def = _page_step_analysis.getPerformanceGoalMetricSetDefinition();
            IMetricSet perfgoal_metric_set = _page_step_analysis.getPerformanceGoalMetricSet();
            
            MetricSetTabularModel table_model_pergoals = new SimpleMetricSetTabularModel(perfgoal_metric_def, perfgoal_metric_set);
            // The export resource wraps the same model the table below displays, so the exported
            // data matches the rendered table.
            provider.addLink("perfgoal_export", getExportLink(registerResource(new ExportResource(getReport(), 
                                                                                                  "page_goals", table_model_pergoals))));
    
            TabularDataListProvider table = new TabularDataListProvider(table_model_pergoals, getReport().getMetricRenderingContext());
            // Align the table columns
            int num_columns = table_model_pergoals.getNumberColumns();
            // The array is two entries longer than the model's column count, with the first entry
            // LEFT and the rest CENTER. For example, 4 model columns give 6 entries: one LEFT,
            // then five CENTER.
            Alignment[] alignment = new Alignment[num_columns+2];
            alignment[0] = Alignment.LEFT;
            for (int i = 1; i < alignment.length; i++) {
                alignment[i] = Alignment.CENTER;
            }
            table.setColumnAlignment(alignment);
            provider.addTable("table_perfgoals", table);
        }
        else {
            provider.addBoolean("analyze_perfgoals", false);
        }
    }
    
    /*
     * Analysis by time
     */
    private void analyzeByTime(ReportSectionDataProvider provider)
    {
        // analyze_by_time must already be in the provider. When it is false, none of the time
        // charts, the time table or their flags are added.
        if (provider.getBoolean("analyze_by_time")) {
            provider.addLink("duration_chart", 
                              getChartTag(registerResource(new ChartResource(getReport(), "duration",
                                                           WpiChartFactory.createPageDurationMinMaxAvgChart(_page_step_analysis, 
                                                                         _page_step_analysis.getSetDefinition(),
                                                                         _page_step_analysis.getMetricSet(),
                                                                         true, true, false)))));
            provider.addLink("failures_chart",
                              getChartTag(registerResource(new ChartResource(getReport(), "failures",
                                                           WpiChartFactory.createPageFailuresChart(_test_analysis,
                                                                          _page_step_analysis.getSetDefinition(), 
                                                                          _page_step_analysis.getMetricSet(), 
                                                                          true, true, false)))));
            
            /* Add the detailed duration chart if detail metric is part of set definition */
            if (_page_step_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL) >= 0) {
            	// This chart is built from the whole test result and the step, not from the step's
            	// metric set as the other charts are.
            	provider.addBoolean("has_detailed_durations", true);
                provider.addLink("detailed_duration_chart",
                                  getChartTag(registerResource(new ChartResource(getReport(), "page_detail",
                                                               WpiChartFactory.createPageDurationDetailChart(_test_analysis.getResult(), _page_step_analysis, 
                                                                                                             true, true)))));
            }
            else {
            	provider.addBoolean("has_detailed_durations", false);
            }

            /* If Metrics contain wait time metrics, add a separate chart showing waiting users. */
            if (_page_step_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS) >= 0 &&
            	_page_step_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME) >= 0) {
            	
            	// The chart requires both BUSY_USERS and RESOURCE_AVERAGE_WAIT_TIME to be in the
            	// step's set definition. If either is missing, the flag is false and no link is
            	// added.
            	provider.addBoolean("has_waiting_users", true);
            	provider.addLink("waiting_users_chart", 
            					  getChartTag(registerResource(new ChartResource(getReport(), "waiting_users",
            							  			WpiChartFactory.createWaitingUsersChart(_page_step_analysis, 
            																			_page_step_analysis.getSetDefinition(),
            																			_page_step_analysis.getMetricSet(),
            																			true, false, true)))));
            }
            else {
            	provider.addBoolean("has_waiting_users", false);
            }
            
            
            // One model backs both the export and the table. The export receives it whole, while
            // the table shows it through AbbreviatedTabularDataProvider.
            MetricSetTabularModel table_model_by_time = _page_step_analysis.getTableModel();
            provider.addLink("time_export", getExportLink(registerResource(new ExportResource(getReport(), 
                                                                                              "page", table_model_by_time))));
            provider.addTable("time_table",
                               new TabularDataListProvider(new AbbreviatedTabularDataProvider(table_model_by_time), getReport().getMetricRenderingContext()));
        }
    }
    
    /*
     * Analysis by user levels
     */

    private void analyzeByUsers(ReportSectionDataProvider provider)
    {
        // Like analyze_by_time, this flag is read but not set here. When it is false, no by-user
        // keys are written.
        if (provider.getBoolean("analyze_by_users")) {
            // Charts, table and export in this block all draw on the user-level set and
            // definition, not on the step's main metric set.
            IMetricSet userlevel_metric_set = _page_step_analysis.getUserLevelMetricSet();
            MetricSetDefinition userlevel_metric_def = _page_step_analysis.getUserLevelMetricSetDefinition();
    
            provider.addLink("duration_byusers_chart",
                              getChartTag(registerResource(new ChartResource(getReport(), "duration_by_users",
                                                           WpiChartFactory.createPageDurationMinMaxAvgChart(_page_step_analysis, 
                                                                         userlevel_metric_def,
                                                                         userlevel_metric_set,
                                                                         true, true, true)))));
            provider.addLink("failures_byusers_chart",
                              getChartTag(registerResource(new ChartResource(getReport(), "failures_byusers",
                                                           WpiChartFactory.createPageFailuresChart(_test_analysis, userlevel_metric_def, userlevel_metric_set,
                                                                                                  true, true, true)))));
            /* If Metrics contain wait time metrics, add a separate chart showing waiting users. */
            if (_page_step_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS) >= 0 &&
            	_page_step_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME) >= 0) {
            	
            	// Presence is still checked against the step's main set definition, not
            	// userlevel_metric_def. The chart itself is drawn from the user-level data.
            	provider.addBoolean("has_waiting_users_byusers", true);
            	provider.addLink("waitingusers_byusers_chart", 
            			            getChartTag(registerResource(new ChartResource(getReport(), "waiting_users_by_users", 
            			            							WpiChartFactory.createWaitingUsersChart(_page_step_analysis, userlevel_metric_def,
            			            																			userlevel_metric_set,
            			            																			true, true, true)))));
            }
            else {
            	provider.addBoolean("has_waiting_users_byusers", false);
            }
            
            
            // The columns are limited to REPORT_PAGE_USERCAP_METRICS. The table and the export
            // link below share this one model.
            MetricSetTabularModel table_model_by_users = new CustomMetricSetTabularModel(userlevel_metric_def, userlevel_metric_set,
                                                                                         PredefinedMetricDefinition.REPORT_PAGE_USERCAP_METRICS);
    
            provider.addTable("byusers_table",
                               new TabularDataListProvider(table_model_by_users, getReport().getMetricRenderingContext()));
    
            provider.addLink("byusers_export", getExportLink(registerResource(new ExportResource(getReport(), "page_users", 
                                                                                   table_model_by_users))));
        }
    }
}
