/*
 * Orders every page of every profile entry in a load test with PeakPageAnalysisItem's own
 * ordering, built around one analysis metric, and keeps the first twenty as a report table. The
 * constructor does all the work. It wraps each PageAnalysisFacade in an item, lets a TreeMap sort
 * the items, numbers the leading ones and writes one seven-column sample per item into a metric
 * set whose columns come from getSetDefinition. With by_users, each item also receives its page's
 * user-level analysis. getMetricTitles and getExportMetrics describe the same columns minus the
 * color, in matching order.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.renderers.ColorDotRenderer;
import com.dalvinia.report.builder.ReportSectionLinkMetric;
import com.dalvinia.report.builder.ReportSectionLinkRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class PeakPageAnalysisFacade
    extends MetricSetAnalysisFacade
{

  /**
   * The metric and by_users must be stored before initProfileEntryAndPageData runs, since both the
   * items and getSetDefinition read them.
   */
  public PeakPageAnalysisFacade(LoadtestAnalysisFacade test_analysis, MetricDefinition analysis_metric, boolean by_users) {
    super();
    _test_analysis = test_analysis;
    _analysis_metric = analysis_metric;
    _by_users = by_users;
    initProfileEntryAndPageData();
  }

  public LoadtestAnalysisFacade getTestAnalysis() {
    return _test_analysis;
  }

  /**
   * i and j record each page's profile-entry and page position. The keys are the items themselves,
   * so the order comes from their comparison, and items that compare equal occupy one entry.
   */
  private void initProfileEntryAndPageData() {
    SortedMap<PeakPageAnalysisItem, PageAnalysisFacade> sorted_map = new TreeMap<PeakPageAnalysisItem, PageAnalysisFacade>();
    int i = 0;
    for (ProfileEntryAnalysisFacade entry : _test_analysis.getProfileEntries()) {
      int j = 0;
      for (PageAnalysisFacade page : entry.getPages()) {
        PeakPageAnalysisItem item;
        if (_by_users) {
          item = new PeakPageAnalysisItem(page, i, j, entry, _analysis_metric, page.getUserlevelAnalysis());
        }
        else {
          item = new PeakPageAnalysisItem(page, i, j, entry, _analysis_metric, null);
        }
        sorted_map.put(item, page);
        j++;
      }
      i++;
    }
    // The ++i test stops at the 21st item, so numbers run from 0 to 19; fewer pages simply give a
    // shorter list.
    i = 0;
    _pages = new ArrayList<PeakPageAnalysisItem>(MAX_PAGES);
    MetricSet mset = new MetricSet(getSetDefinition());
    // Samples are added in ranking order, so their elapsed times need not increase.
    mset.setSampleOrderingEnforced(false);
    for (PeakPageAnalysisItem item : sorted_map.keySet()) {
      if (++i > MAX_PAGES) {
        break;
      }
      item.setNumber(i - 1);
      _pages.add(item);
      // Column indices 0 to 6 follow the definition order in getSetDefinition: color, testcase
      // link, page link, analysis metric, elapsed time, users at that time, baseline duration.
      Sample samp = new Sample(getSetDefinition().getNumberDefinitions());
      samp.setMetric(0, item.getColor());
      samp.setMetric(1, new ReportSectionLinkMetric(item.getTestcase(), item.getTestcase().getName()));
      samp.setMetric(2, new ReportSectionLinkMetric(item.getPage(), item.getPage().getName()));
      samp.setMetric(3, item.getMetric(_analysis_metric));
      Long elapsed = (Long)item.getMetric(PredefinedMetricDefinition.ELAPSED_TIME);
      samp.setMetric(4, elapsed);
      // The user count is looked up from the item's elapsed time rather than stored on the item.
      samp.setMetric(5, _test_analysis.getUsersAtTime(elapsed));
      samp.setMetric(6, item.getPage().getBaselineDurationValue());
      mset.addSample(samp);
    }
    setData(getSetDefinition(), mset);
  }

  public MetricDefinition getAnalysisMetric() {
    return _analysis_metric;
  }

  public List<PeakPageAnalysisItem> getPageList() {
    return _pages;
  }

  public int getNumberPages() {
    return _pages.size();
  }
  
  /**
   * A fresh definition is built on each call. Any column change must be mirrored in the sample
   * indices above, in getMetricTitles and in getExportMetrics.
   */
  @Override
  public MetricSetDefinition getSetDefinition() {
    MetricSetDefinition md = new MetricSetDefinition(0);
    md.addDefinition(new CustomMetricDefinition("pagecolor", "", TextFactory.getText("The_page_chart_color"), null, false, new ColorDotRenderer()));
    md.addDefinition(getTestcaseMetricDef());
    md.addDefinition(getPageMetricDef());    
    md.addDefinition(_analysis_metric);
    md.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
    md.addDefinition(PredefinedMetricDefinition.TOTAL_USERS);
    md.addDefinition(getBaseDurationMetricDef());
    return md;
  }
  /**
   * Baseline duration uses AVG_DUR's renderer, so it displays like the measured durations.
   */
  private CustomMetricDefinition getBaseDurationMetricDef() {
    return new CustomMetricDefinition("basedur", TextFactory.getText("Base_Dur"), TextFactory.getText("PeakPageDurationSection.baseline_tip"), null, false, PredefinedMetricDefinition.AVG_DUR.getRenderer());
  }
  private CustomMetricDefinition getPageMetricDef() {
    return new CustomMetricDefinition("page", TextFactory.getText("Page_Name"), TextFactory.getText("The_web_page_name"), null, false, ReportSectionLinkRenderer.INSTANCE);
  }
  private CustomMetricDefinition getTestcaseMetricDef() {
    return new CustomMetricDefinition("testcase", TextFactory.getText("Testcase"), TextFactory.getText("The_testcase_name"), null, false, ReportSectionLinkRenderer.INSTANCE);
  }

  /**
   * Built once. The six titles line up with getExportMetrics, which leaves out the color column.
   */
  public String[] getMetricTitles() {
    if (_export_names == null) {    
      _export_names = new String[]{
          TextFactory.getText("Testcase"), TextFactory.getText("Page_Name"), _analysis_metric.getName(), 
          PredefinedMetricDefinition.ELAPSED_TIME.getName(), PredefinedMetricDefinition.TOTAL_USERS.getName(),
          TextFactory.getText("Base_Dur")
      };
    }
    return _export_names;
  }

  public MetricDefinition[] getExportMetrics() {
    MetricDefinition[] mds = {
      getTestcaseMetricDef(), getPageMetricDef(), _analysis_metric, PredefinedMetricDefinition.ELAPSED_TIME,
      PredefinedMetricDefinition.TOTAL_USERS, getBaseDurationMetricDef() };
    return mds;
  }
  
  private LoadtestAnalysisFacade _test_analysis;
  private List<PeakPageAnalysisItem> _pages;
  private MetricDefinition _analysis_metric;
  private String[] _export_names;
  private boolean _by_users = false;
  private static final int MAX_PAGES = 20;
}
