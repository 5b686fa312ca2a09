/*
 * Builds the "All_Pages" report section for one profile entry of a load test. It adds an
 * average-duration chart with its table and export, detailed-duration charts when those metrics
 * exist, and a performance-goal table when any page or transaction has a goal. The constructor
 * registers the profile entry in the report index. initializeDataProvider runs the superclass
 * setup first and then sets every flag the template reads, true or false, so the template can rely
 * on each flag being present.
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

public class TestcaseSection extends ReportSection
{
  private LoadtestAnalysisFacade _analysis;
	/**
	 * Profile entry being summarised; it supplies the pages, page summary, goal metrics and the
	 * test case that holds the goals.
	 */
	private ProfileEntryAnalysisFacade _profile;
  public static final String REPORT_ID = "Testcase";
  public TestcaseSection(ReportSection parent, LoadtestAnalysisFacade analysis, ProfileEntryAnalysisFacade profile_entry)
  {
    super(parent, REPORT_ID);
    _analysis = analysis;
		_profile = profile_entry;
    getReport().getIndex().addEntry(profile_entry, this);
  }
  @Override
    protected String getTemplateName() {return "loadtest/Testcase.html"; }

  @Override
  protected void initializeDataProvider(ReportSectionDataProvider provider)
  {
    super.initializeDataProvider(provider);

    // Generate chart of average page durations
    MetricDefinition avg_dur_metric = PredefinedMetricDefinition.AVG_DUR;
    // Column label for the chart: the metric name followed by the localized word for seconds in
    // parentheses.
    String stat_name = avg_dur_metric.getName() + " (" + TextFactory.getText("seconds") + ")";
		provider.addLink("chart-avgdur",
      getChartTag(registerResource(
        new ChartResource(getReport(), "testcasepageavg", WpiChartFactory.createLoadtestTestcasePageSummaryChart(_profile, _analysis.getResult().getMetricSetMap(), PredefinedMetricDefinition.AVG_DUR, stat_name, false, true)))));

		// One page-summary model backs both the on-screen table and the "testcase" export.
		TabularDataProvider table_model = _profile.getPageSummary().getTableModel();
    provider.addTable("table-avgdur", new TabularDataListProvider(table_model, getReport().getMetricRenderingContext()));
    provider.addLink("export-avgdur", getExportLink(registerResource(new ExportResource(getReport(), "testcase", table_model))));

    // Detailed durations depend on the whole test's metrics, not on this profile entry.
    if (_analysis.hasDetailedPageDurationMetrics())
    {
      provider.addBoolean("has_detailed_durations", true);

      // Generate a chart where all the data is of the same color
      provider.addLink("chart_detdur",
        getChartTag(registerResource(
          new ChartResource(getReport(), "testcasepagedetailmono", WpiChartFactory.createPageDurationDetailChart(_analysis, _profile, true, true, true, true)))));

      // A per-page coloured chart and its page-list table are added only when the entry has at
      // least two pages; with zero or one page only the single-colour chart appears.
      if (_profile.getPages().size() > 1)
      {
        // Generate a chart where the page results are uniquely colored
        provider.addBoolean("has_detailed_durations_color", true);
        provider.addLink("chart_detdur_color",
          getChartTag(registerResource(
            new ChartResource(getReport(), "testcasepagedetailcolor", WpiChartFactory.createPageDurationDetailChart(_analysis, _profile, false, true, true, false)))));
        provider.addTable("table_detdur_color", new TabularDataListProvider(_profile.getPageSummary().getPageListModel(), getReport().getMetricRenderingContext()));
      }
      else
        provider.addBoolean("has_detailed_durations_color", false);
    }
    else
      provider.addBoolean("has_detailed_durations", false);

    if (isPerformanceGoalAnalysisEnabled())
    {
      provider.addBoolean("analyze_perfgoals", true);
      MetricSetDefinition perfgoal_metric_def = _profile.getPerformanceGoalMetricSetDefinition();
      IMetricSet perfgoal_metric_set = _profile.getPerformanceGoalMetricSet();
      MetricSetTabularModel perfgoal_table_model = new SimpleMetricSetTabularModel(perfgoal_metric_def, perfgoal_metric_set);
      TabularDataListProvider perfgoal_table = new TabularDataListProvider(perfgoal_table_model, getReport().getMetricRenderingContext());
      int num_columns = perfgoal_table_model.getNumberColumns();
      // Same layout as the page section: for 4 model columns the array has 6 slots, slot 0 LEFT
      // and slots 1 to 5 CENTER.
      ReportTableColumn.Alignment[] alignment = new ReportTableColumn.Alignment[num_columns + 2];
      alignment[0] = ReportTableColumn.Alignment.LEFT;
      for (int i = 1; i < alignment.length; i++)
        alignment[i] = ReportTableColumn.Alignment.CENTER;
      perfgoal_table.setColumnAlignment(alignment);
      provider.addTable("table-perfgoal", perfgoal_table);
      // The export shares the model with the table but not its alignment, which belongs to the
      // list provider.
      provider.addLink("export-perfgoal", getExportLink(registerResource(new ExportResource(getReport(), "testcase_goals", perfgoal_table_model))));
    }
    else
      provider.addBoolean("analyze_perfgoals", false);
  }

  @Override
  public String getTitle()
  {
    return TextFactory.getText("All_Pages");
  }

  /**
   * Returns true at the first page with a goal other than NoPageDurationGoal, or the first
   * transaction of a web page with a goal other than NoTransactionDurationGoal. It returns false
   * when nothing matches, including when the entry has no pages.
   */
  private boolean isPerformanceGoalAnalysisEnabled()
  {
    ITestcase testcase = _profile.getProfileEntry().getITestcase();

    for (PageStepAnalysisFacade page : _profile.getPages())
    {
      PageDurationGoal page_goal = testcase.getDurationGoal(page.getPerformanceGoalTarget());
      if (!(page_goal instanceof NoPageDurationGoal))
        return true;

      if (page instanceof PageAnalysisFacade)
      {
        for (TransactionAnalysisFacade txn : ((PageAnalysisFacade)page).getTransactions())
        {
          // Transaction goals are read from the test case cast to HTTPTestCase, so reaching this
          // line with a test case of another type throws ClassCastException.
          TransactionDurationGoal txn_goal = ((HTTPTestCase)testcase).getTransactionDurationGoal(txn.getTransaction());
          if (!(txn_goal instanceof NoTransactionDurationGoal))
            return true;
        }
      }
    }

    return false;
  }
}
