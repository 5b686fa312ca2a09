/*
 * Shows one engine metric across all load engines as a chart, an on-page table and an export. The
 * constructor does the heavy work up front. It registers a chart of the metric for every engine
 * subset. It then builds a combined table: the first slot is elapsed time from the test summary,
 * and the remaining slots are the chosen metric per engine. It registers that table as an export.
 * initializeDataProvider later only turns the stored ids into links and wraps the stored table for
 * the EnginesMetric template.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.CustomMultipleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

import java.util.List;

public class EnginesMetricSection extends ReportSection
{

    public final static String REPORT_ID = "engines";

    /**
     * Metric plotted for every engine. It also supplies the title suffix, the description and the
     * suffix of both resource ids.
     */
    private MetricDefinition _metric_def;

    private String _export_id;
    private String _chart_id;

    private TabularDataProvider _table;

    public EnginesMetricSection(ReportSection parent, LoadtestAnalysisFacade analysis, MetricDefinition metric_def)
    {
        super(parent, REPORT_ID);
        _metric_def = metric_def;

        MetricSetMap map = analysis.getResult().getMetricSetMap();

        // Chart
        List engine_set_defs = analysis.getResult().getDefinition().getEngineDefinition().getSubsets();
        // The chart resource id is engine_chart- followed by the metric id. Sibling sections built
        // for different metrics therefore register different chart names.
        _chart_id = registerResource(new ChartResource(getReport(), "engine_chart-" + metric_def.getId(),
            WpiChartFactory.createChart(map, (MetricSetDefinition[]) engine_set_defs.toArray(new MetricSetDefinition[engine_set_defs.size()]),
            metric_def, true,false, false)));

        // Export table, combination of all engines and summary metrics
        MetricSetDefinition[] metric_set_defs = new MetricSetDefinition[engine_set_defs.size() + 1];
        // All five parallel arrays have length engines plus one. Index 0 is the test summary, and
        // index i+1 is engine i. For example, three engines give arrays of length 4 with engines
        // at indexes 1 to 3.
        MetricSet[] metric_sets = new MetricSet[metric_set_defs.length];
        MetricDefinition[] metrics = new MetricDefinition[metric_set_defs.length];
        String [] metric_names = new String[metric_set_defs.length];
        String [] metric_descriptions = new String[metric_set_defs.length];

        TestSummaryMetricDefinition summary_metric_def = analysis.getResult().getDefinition().getTestSummaryDefinition();
        MetricSet summary_set = analysis.getResult().getMetricSetMap().getSet(summary_metric_def.getSetId());

        // Slot 0 pairs the summary set with ELAPSED_TIME. It is the only slot that does not use
        // metric_def, and its name and description come from that predefined metric.
        metric_set_defs[0] = summary_metric_def;
        metric_sets[0] = summary_set;
        metrics[0] = PredefinedMetricDefinition.ELAPSED_TIME;
        metric_names[0] = PredefinedMetricDefinition.ELAPSED_TIME.getName();
        metric_descriptions[0] = PredefinedMetricDefinition.ELAPSED_TIME.getDescription();

        // Every engine slot uses the same metric_def. Its name and description come from the
        // engine set definition, so those slots are labelled by engine, not by metric.
        for (int i = 0; i < engine_set_defs.size(); i++)
        {
            metric_set_defs[1 + i] = (MetricSetDefinition) engine_set_defs.get(i);
            // The set is found by the engine definition's set id in the result's metric set map.
            metric_sets[1 + i] = analysis.getResult().getMetricSetMap().getSet(metric_set_defs[1 + i].getSetId());
            metrics[1 + i] = metric_def;
            metric_names[1 + i] = metric_set_defs[1 + i].getName();
            metric_descriptions[1 + i] = metric_set_defs[1 + i].getDescription();
        }

        _table = new CustomMultipleMetricSetTabularModel(metric_set_defs, metric_sets, metrics, metric_names, metric_descriptions, summary_metric_def);
        // The export id is engines- followed by the metric id. _table is kept so the same model
        // backs both the export and the on-page table.
        _export_id = registerResource(new ExportResource(getReport(), "engines-" + metric_def.getId(), _table));

    }


    public String getTitle()
    {
        return TextFactory.getText("EnginesMetricSection.title_prefix") + _metric_def.getName();
    }

    public String getDescription()
    {
        return _metric_def.getDescription();
    }

    protected String getTemplateName()
    {
        return "loadtest/EnginesMetric.html";
    }

    public String getExportId() { return _export_id; }

    public String getChartId()
    {
        return _chart_id;
    }


    protected void initializeDataProvider(ReportSectionDataProvider data)
    {
        super.initializeDataProvider(data);
        // The chart id registered in the constructor becomes a tag here. The table is wrapped with
        // the report's metric rendering context for display.
        data.addLink("chart", getChartTag(_chart_id));

        data.addTable("table", new TabularDataListProvider(_table, getReport().getMetricRenderingContext()));
        data.addLink("export", getExportLink(_export_id));
    }
}
