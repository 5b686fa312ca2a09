/*
 * Builds the report page for one page step of a load test and, for web pages, one child URL
 * section per transaction. The constructor registers the step in the report index and creates the
 * children. initializeDataProvider then runs the superclass setup, adds summary strings and
 * booleans for the template, and calls the goal, time and user analyses in that order. The time
 * and user analyses run only when the provider already holds "analyze_by_time" or
 * "analyze_by_users" as true; this class never sets either flag. Every chart and export is
 * registered as a report resource and exposed to the template as a link.
 */
package com.dalvinia.report.loadtest2;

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
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.provider.ReportTableColumn;

import java.util.List;

public class PagesPageSection extends CompoundSection
{
  private LoadtestAnalysisFacade _test_analysis;
  /**
   * The page step being reported; when it is a PageAnalysisFacade it also supplies the URL,
   * recorded size, URL count and transaction list used below.
   */
  private PageStepAnalysisFacade _page_analysis;
	/**
	 * Profile entry (test case) that owns the page; it supplies the entry name and the test case
	 * whose duration goals are looked up.
	 */
	private ProfileEntryAnalysisFacade _entry_analysis;
  public static final String REPORT_ID = "pages-page";

  public PagesPageSection(ReportSection parent, LoadtestAnalysisFacade test_analysis,
      ProfileEntryAnalysisFacade entry_analysis, PageStepAnalysisFacade page_analysis)
  {
    super(parent, REPORT_ID);
    _test_analysis = test_analysis;
    _entry_analysis = entry_analysis;
    _page_analysis = page_analysis;
    // Maps the page-step analysis object to this section in the report index.
    getReport().getIndex().addEntry(page_analysis, this);

    // Only web-page steps carry transactions, so other step types get no child sections, and
    // "has_txn_details" is later set to false for them.
    if (_page_analysis instanceof PageAnalysisFacade)
    {
      List<TransactionAnalysisFacade> txn_analysis_list = ((PageAnalysisFacade)_page_analysis).getTransactions();
      // A null transaction list is treated like an empty one: no child sections and no error.
      if (txn_analysis_list != null)
      {
        for (TransactionAnalysisFacade txn_analysis : txn_analysis_list)
        {
          // Each child URL section gets the whole-test analysis plus its own transaction analysis.
          addSection(new PageUrlSection(this, test_analysis, txn_analysis));
        }
      }
    }
  }
  @Override
  protected String getTemplateName() {return "loadtest/Pages-Page.html"; }
  @Override
  protected void initializeDataProvider(ReportSectionDataProvider provider)
  {
    super.initializeDataProvider(provider);

    provider.addLink("help_settings", getHelpLink("Load_Test_Settings.htm"));

    // In the shown code, child sections come only from the constructor's transaction loop, so this
    // is true exactly when a web page had at least one transaction.
    if (getSectionList().size() > 0)
      provider.addBoolean("has_txn_details", true);
    else
      provider.addBoolean("has_txn_details", false);

		// Entry name of the owning profile entry, shown alongside the page's own values.
		provider.addString("entry_name", _entry_analysis.getName());

   
    // URL, size and URL count exist only for web pages, so the template must check "is_webpage"
    // before reading them.
    if (_page_analysis instanceof PageAnalysisFacade)
    {
      provider.addBoolean("is_webpage", true);
      provider.addString("url", ((PageAnalysisFacade)_page_analysis).getUrl());
      provider.addString("size", ((PageAnalysisFacade)_page_analysis).getRecordedSize());
      provider.addString("num_urls", NumberUtil.formatInteger(((PageAnalysisFacade)_page_analysis).getNumberUrls()));
    }
    else
      provider.addBoolean("is_webpage", false);

    provider.addString("base_dur", _page_analysis.getBaselineDuration());
    provider.addString("perf_goal", _page_analysis.getPerformanceGoal());
    // Attempts and completions are optional metrics; each flag tells the template whether its
    // value was added.
    if (_page_analysis.hasAttemptsMetric())
    {
      provider.addBoolean("has_attempts", true);
      provider.addString("attempts", _page_analysis.getAttempts());
    }
    else
      provider.addBoolean("has_attempts", false);

    if (_page_analysis.hasCompletionsMetric())
    {
      provider.addBoolean("has_completions", true);
      provider.addString("completions", _page_analysis.getCompletions());
    }
    else
      provider.addBoolean("has_completions", false);

    // Success and failure labels come from the analysis object, so the template does not hard-code
    // the wording of those rows.
    provider.addString("successes_label", _page_analysis.getSuccessesLabel());
    provider.addString("successes", _page_analysis.getSuccesses());
    provider.addString("failures_label", _page_analysis.getFailuresLabel());
    provider.addString("failures", _page_analysis.getFailures());
    provider.addString("avg_dur", _page_analysis.getAverageDuration());
    provider.addString("tot_dur", _page_analysis.getTotalDuration());

    // The goal analysis always runs and sets "analyze_perfgoals"; the two later calls add nothing
    // unless their superclass-provided flags are true.
    analyzePerformanceGoals(provider);
    analyzeByTime(provider);
    analyzeByUsers(provider);

  }

  /**
   * Resolves the page's duration goal through the owning test case using the page's goal target; a
   * NoPageDurationGoal result means the page has no goal, so only the false flag is set. Otherwise
   * it builds one table model from the goal metric set and uses it for both the "page_goals"
   * export and the on-screen table.
   */
  private void analyzePerformanceGoals(ReportSectionDataProvider provider)
  {
    PageDurationGoal goal = _entry_analysis.getProfileEntry().getITestcase().getDurationGoal(_page_analysis.getPerformanceGoalTarget());

    if (goal instanceof NoPageDurationGoal)
      provider.addBoolean("analyze_perfgoals", false);
    else
    {
      provider.addBoolean("analyze_perfgoals", true);
      MetricSetDefinition perfgoal_metric_def = _page_analysis.getPerformanceGoalMetricSetDefinition();
      IMetricSet perfgoal_metric_set = _page_analysis.getPerformanceGoalMetricSet();
      MetricSetTabularModel table_model_pergoals = new SimpleMetricSetTabularModel(perfgoal_metric_def, perfgoal_metric_set);
			provider.addLink("perfgoal_export", getExportLink(registerResource(new ExportResource(getReport(), "page_goals", table_model_pergoals))));

      TabularDataListProvider table = new TabularDataListProvider(table_model_pergoals, getReport().getMetricRenderingContext());
      int num_columns = table_model_pergoals.getNumberColumns();
      // Holds two more slots than the model has columns: slot 0 is left-aligned and the rest are
      // centred. For example, 3 model columns give 5 slots, with slot 0 LEFT and slots 1 to 4
      // CENTER.
      ReportTableColumn.Alignment[] alignment = new ReportTableColumn.Alignment[num_columns + 2];
      alignment[0] = ReportTableColumn.Alignment.LEFT;
      for (int i = 1; i < alignment.length; i++)
        alignment[i] = ReportTableColumn.Alignment.CENTER;
      table.setColumnAlignment(alignment);

      provider.addTable("table_perfgoals", table);
    }
  }

  /**
   * Adds the time-based duration and failure charts, the optional detail and waiting-user charts,
   * and the time table with its export, all from the page's time-series metric set.
   */
  private void analyzeByTime(ReportSectionDataProvider provider)
  {
    if (provider.getBoolean("analyze_by_time"))
    {
		  provider.addLink("duration_chart",
        getChartTag(registerResource(
          new ChartResource(getReport(), "duration", WpiChartFactory.createPageDurationMinMaxAvgChart(_page_analysis, _page_analysis.getSetDefinition(), _page_analysis.getMetricSet(), true, true, false)))));

      provider.addLink("failures_chart",
        getChartTag(registerResource(
          new ChartResource(getReport(), "failures", WpiChartFactory.createPageFailuresChart(_test_analysis, _page_analysis.getSetDefinition(), _page_analysis.getMetricSet(), true, true, false)))));


      // A negative index means the set definition lacks the metric, so the detail chart is skipped
      // and the flag is set to false.
      if (_page_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL) >= 0)
      {
        provider.addBoolean("has_detailed_durations", true);
        provider.addLink("detailed_duration_chart", getChartTag(registerResource(new ChartResource(getReport(), "page_detail",
          WpiChartFactory.createPageDurationDetailChart(_test_analysis.getResult(), _page_analysis, true, true)))));
      }
      else
        provider.addBoolean("has_detailed_durations", false);
	
      // The waiting-users chart needs both the busy-user and the average-wait-time metrics; if
      // either is missing, the flag is false and no chart is registered.
      if (_page_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS) >= 0 && _page_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME) >= 0) 
      {
        provider.addBoolean("has_waiting_users", true);
        provider.addLink("waiting_users_chart", getChartTag(registerResource(new ChartResource(getReport(),"waiting_users",
          WpiChartFactory.createWaitingUsersChart(_page_analysis, _page_analysis.getSetDefinition(), _page_analysis.getMetricSet(), true, false, true)))));
      }
      else
        provider.addBoolean("has_waiting_users", false);

      MetricSetTabularModel table_model_by_time = _page_analysis.getTableModel();
      provider.addLink("time_export", getExportLink(registerResource(new ExportResource(getReport(), "page", table_model_by_time))));

      // The on-screen table wraps the model in AbbreviatedTabularDataProvider, while the "page"
      // export above uses the same model directly.
      provider.addTable("time_table", new TabularDataListProvider(new AbbreviatedTabularDataProvider(table_model_by_time), getReport().getMetricRenderingContext()));
      
      
    }
  }

  /**
   * Counterpart of analyzeByTime built on the user-level metric set and definition, adding
   * duration and failure charts, an optional waiting-users chart, and a table with its export.
   */
  private void analyzeByUsers(ReportSectionDataProvider provider)
  {
    if (provider.getBoolean("analyze_by_users"))
    {
      IMetricSet userlevel_metric_set = _page_analysis.getUserLevelMetricSet();
      MetricSetDefinition userlevel_metric_def = _page_analysis.getUserLevelMetricSetDefinition();

      provider.addLink("duration_byusers_chart",
        getChartTag(registerResource(
          new ChartResource(getReport(), "duration_by_users", WpiChartFactory.createPageDurationMinMaxAvgChart(_page_analysis, userlevel_metric_def, userlevel_metric_set, true, true, true)))));
      provider.addLink("failures_byusers_chart",
        getChartTag(registerResource(
          new ChartResource(getReport(), "failures_byusers", WpiChartFactory.createPageFailuresChart(_test_analysis, userlevel_metric_def, userlevel_metric_set, true, true, true)))));

      // Both metrics are looked up in the time-series set definition from getSetDefinition, while
      // the chart itself draws on the user-level set and definition.
      if (_page_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS) >= 0 && _page_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME) >= 0) 
      {
        provider.addBoolean("has_waiting_users_byusers", true);
        provider.addLink("waitingusers_byusers_chart",
          getChartTag(registerResource(
            new ChartResource(getReport(), "waiting_users_by_users", WpiChartFactory.createWaitingUsersChart(_page_analysis, userlevel_metric_def, userlevel_metric_set, true, true, true)))));
      }
      else
        provider.addBoolean("has_waiting_users_byusers", false);

      // Limits the columns to the REPORT_PAGE_USERCAP_METRICS set; one model feeds both the table
      // and the "page_users" export.
      MetricSetTabularModel table_model_by_users = new CustomMetricSetTabularModel(userlevel_metric_def, userlevel_metric_set, PredefinedMetricDefinition.REPORT_PAGE_USERCAP_METRICS);
			provider.addTable("byusers_table", new TabularDataListProvider(table_model_by_users, getReport().getMetricRenderingContext()));
      provider.addLink("byusers_export",
        getExportLink(registerResource(new ExportResource(getReport(), "page_users", table_model_by_users))));

    }
  }

  @Override
  public String getTitle()
  {
    // Localized "Page_Analysis" text joined with the page name.
    return TextFactory.getText("Page_Analysis") + ": " + _page_analysis.getName();
  }

  @Override
  public String getSectionLinkText()
  {
    // Link text for this section is the bare page name, without the localized prefix used in the
    // title.
    return _page_analysis.getName();
  }
}
