/*
 * Builds a report section for one engine metric. Its chart plots that metric across every engine
 * metric set. Its table combines the test summary's elapsed time with the metric from each engine
 * set. The constructor registers the chart and a table export as report resources.
 * initializeDataProvider later gives the template the chart tag, an abbreviated view of the table
 * and the export link.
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

public class EnginesMetricSection extends ReportSection
  {
    /**
     * The same id as EnginesSection.REPORT_ID. Every instance passes it to the superclass.
     */
    public static final String REPORT_ID = "engines";

    public EnginesMetricSection(ReportSection parent, LoadtestAnalysisFacade analysis,
                                MetricDefinition metric_def)
      {
        super(parent, REPORT_ID);

        // Stored before the resources are registered. getTitle and getDescription read it later.
        _metric_def = metric_def;

        MetricSetMap set_map = analysis.getResult().getMetricSetMap();
        List<? extends EngineMetricSetDefinition> subsets = 
                                   analysis.getResult().getDefinition().getEngineDefinition().getSubsets();

        // The engine subsets are copied into an array for the chart factory. registerResource
        // returns the id that initializeDataProvider turns into the chart tag.
        _chart_id = registerResource(new ChartResource(getReport(), "engine_chart",
                                                  WpiChartFactory.createChart(set_map, 
                                                                             subsets.toArray(new MetricSetDefinition[subsets.size()]),
                                                                             metric_def, true, false, false)));

        // add an extra set for test summary
        MetricSetDefinition[] set_defs = new MetricSetDefinition[subsets.size() + 1];
        // The five arrays are parallel, with one slot per engine set plus one. Index 0 is the
        // summary and index i+1 is subsets.get(i), so three engines give length 4.
        IMetricSet[] sets = new IMetricSet[set_defs.length];
        MetricDefinition[] metric_defs = new MetricDefinition[set_defs.length];
        String[] titles = new String[set_defs.length];
        String[] descriptions = new String[set_defs.length];
        TestSummaryMetricDefinition summary_def = analysis.getResult().getDefinition().getTestSummaryDefinition();
        IMetricSet summary_set = analysis.getResult().getMetricSetMap().getSet(summary_def.getSetId());

        set_defs[0] = summary_def;
        sets[0] = summary_set;
        // The summary slot shows elapsed time, not this section's metric, with elapsed time's own
        // name and description as title.
        metric_defs[0] = PredefinedMetricDefinition.ELAPSED_TIME;
        titles[0] = PredefinedMetricDefinition.ELAPSED_TIME.getName();
        descriptions[0] = PredefinedMetricDefinition.ELAPSED_TIME.getDescription();

        for (int i = 0; i < subsets.size(); ++i)
          {
            set_defs[1 + i] = subsets.get(i);
            // Each engine set is looked up in the result's set map by its set id, the same way the
            // summary set was found.
            sets[1 + i] = analysis.getResult().getMetricSetMap().getSet(set_defs[1 + i].getSetId());
            metric_defs[1 + i] = metric_def;
            titles[1 + i] = set_defs[1 + i].getName();
            descriptions[1 + i] = set_defs[1 + i].getDescription();
          }

        _table = 
          new CustomMultipleMetricSetTabularModel(set_defs, sets, metric_defs,
                                                  titles, descriptions,
                                                  summary_def);

        // The export name includes the metric id ("engines-" plus the id), so sections for
        // different metrics register differently named exports.
        _export_id = registerResource(new ExportResource(getReport(), "engines-" + metric_def.getId(),
                                                  _table));
      }

    public String getTitle()
      { return TextFactory.getText("EnginesMetricSection.title_prefix") + _metric_def.getName(); }

    public String getDescription()
      {
        return _metric_def.getDescription();
      }

    protected String getTemplateName()
      { return "loadtest/EnginesMetric.html"; }

    public String getExportId()
      { return _export_id; }

    public String getChartId()
      { return _chart_id; }

    protected void initializeDataProvider(ReportSectionDataProvider provider)
      {
        super.initializeDataProvider(provider);
        
        provider.addLink("chart", getChartTag(_chart_id));
        // The template gets an abbreviated wrapper around the table, while the export registered
        // above uses the full table.
        provider.addTable("table", new TabularDataListProvider(new AbbreviatedTabularDataProvider(_table), getReport().getMetricRenderingContext()));

        provider.addLink("export", getExportLink(_export_id));
      }

    private MetricDefinition _metric_def;
    private String _export_id;
    private String _chart_id;
    private TabularDataProvider _table;
  }
