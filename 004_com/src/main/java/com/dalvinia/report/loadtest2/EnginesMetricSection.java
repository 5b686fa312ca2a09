/*
 * Builds a report section that compares one metric across the engine subsets of a load test
 * analysis. The constructor does the main work. It registers a chart of the metric over the engine
 * subsets. It then builds a table whose first column is elapsed time from the test summary set and
 * whose other columns are the metric for each engine set, and registers that table as an export.
 * initializeDataProvider later passes the chart tag, an abbreviated view of the table and the
 * export link to the template, using the ids the constructor stored.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.CustomMultipleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

import java.util.List;

public class EnginesMetricSection extends ReportSection {
  public static final String REPORT_ID = "engines";

  public EnginesMetricSection(ReportSection parent, LoadtestAnalysisFacade analysis, MetricDefinition metric_def) {
    super(parent, REPORT_ID);

    _metric_def = metric_def;

    MetricSetMap set_map = analysis.getResult().getMetricSetMap();
    List<? extends EngineMetricSetDefinition> subsets = analysis.getResult().getDefinition().getEngineDefinition().getSubsets();

    // The chart resource is registered under the name "engine_chart", and the returned id is kept
    // so initializeDataProvider can emit the chart tag.
    _chart_id = registerResource(new ChartResource(getReport(), "engine_chart",
      WpiChartFactory.createChart(set_map, subsets.toArray(new MetricSetDefinition[subsets.size()]), metric_def, true, false, false)));

    // The parallel arrays hold one extra slot because index 0 is the summary column. For example,
    // three engine subsets give four columns, and engines occupy indices 1 to 3.
    MetricSetDefinition[] set_defs = new MetricSetDefinition[subsets.size() + 1];
    IMetricSet[] sets = new IMetricSet[set_defs.length];
    MetricDefinition[] metric_defs = new MetricDefinition[set_defs.length];
    String[] titles = new String[set_defs.length];
    String[] descriptions = new String[set_defs.length];

    TestSummaryMetricDefinition summary_def = analysis.getResult().getDefinition().getTestSummaryDefinition();
    IMetricSet summary_set = analysis.getResult().getMetricSetMap().getSet(summary_def.getSetId());
    set_defs[0] = summary_def;
    sets[0] = summary_set;
    // Column 0 always shows elapsed time from the summary set, whatever metric_def is. Every later
    // column shows metric_def.
    metric_defs[0] = PredefinedMetricDefinition.ELAPSED_TIME;
    titles[0] = PredefinedMetricDefinition.ELAPSED_TIME.getName();
    descriptions[0] = PredefinedMetricDefinition.ELAPSED_TIME.getDescription();

    // The table follows the same subset order as the chart.
    for (int i = 0; i < subsets.size(); ++i) {
      set_defs[1 + i] = subsets.get(i);
      sets[1 + i] = analysis.getResult().getMetricSetMap().getSet(set_defs[1 + i].getSetId());
      metric_defs[1 + i] = metric_def;
      titles[1 + i] = set_defs[1 + i].getName();
      descriptions[1 + i] = set_defs[1 + i].getDescription();
    }

    _table = new CustomMultipleMetricSetTabularModel(set_defs, sets, metric_defs, titles, descriptions, summary_def);
    // The export name includes the metric id, so sections built for different metrics get distinct
    // export names. A metric with id "cpu" gives "engines-cpu".
    _export_id = registerResource(new ExportResource(getReport(), "engines-" + metric_def.getId(), _table));
  }

  @Override
  public String getTitle() {
    // The title is the localized prefix followed by the metric's name.
    return TextFactory.getText("EnginesMetricSection.title_prefix") + _metric_def.getName();
  }

  @Override
  public String getDescription() {
    return _metric_def.getDescription();
  }

  @Override
  protected String getTemplateName() {
    return "loadtest/EnginesMetric.html";
  }

  public String getExportId() {
    return _export_id;
  }

  public String getChartId() {
    return _chart_id;
  }

  @Override
  protected void initializeDataProvider(ReportSectionDataProvider provider) {
    super.initializeDataProvider(provider);
    provider.addLink("chart", getChartTag(_chart_id));
    // The page shows an abbreviated wrapper of the table, while the export registered in the
    // constructor uses the full _table.
    provider.addTable("table", new TabularDataListProvider(new AbbreviatedTabularDataProvider(_table), getReport().getMetricRenderingContext()));
    provider.addLink("export", getExportLink(_export_id));
  }

  private MetricDefinition _metric_def;
  private String _export_id;
  private String _chart_id;
  private TabularDataProvider _table;
}
