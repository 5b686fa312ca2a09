/*
 * Builds the failures page: a chart, a table from the error analysis and an export of that table.
 * The constructor chooses between two chart styles, each with its own title and description. The
 * choice depends on whether the analysis set definition has a total-pages-failed metric. It stores
 * the rendered chart tag and export link. initializeDataProvider then publishes the table, both
 * links and two display flags from the analysis settings.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.provider.ReportTableColumn;

public class ErrorsSection extends ReportSection
{
    public final static String REPORT_ID = "errors";

    /**
     * Kept so the analysis-settings flags can be read when the data provider is filled.
     */
    private LoadtestAnalysisFacade _analysis;
    private MetricSetTabularModel _table_model;
    private String _title;
    private String _description;
    /**
     * Holds the tag returned by getChartTag for the registered chart, not the resource id.
     */
    private String _chart_url;
    private String _export_url;

    public ErrorsSection(ReportSection parent, LoadtestAnalysisFacade analysis)
    {
        super(parent, REPORT_ID);

        _analysis = analysis;

        MetricSetDefinition summary_def = analysis.getResult().getDefinition().getTestSummaryDefinition();
        MetricSet summary_set = analysis.getResult().getMetricSetMap().getSet(summary_def.getSetId());

        String chart_id;


        // Results without a pages-failed metric get the older errors chart
        if (analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED) < 0)
        {
            // Older path: plots TOTAL_ERRORS and TOTAL_USERS from the summary set against
            // ELAPSED_TIME, and titles the page Errors. Both branches register under the name
            // failures.
            chart_id = registerResource(new ChartResource(getReport(), "failures",
                WpiChartFactory.createChart(
                    summary_def, summary_set, new MetricDefinition[] { PredefinedMetricDefinition.TOTAL_ERRORS, PredefinedMetricDefinition.TOTAL_USERS},
                    PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false)));
            _title = TextFactory.getText("Errors");
            _description = TextFactory.getText("FailuresSection.old_description");
        }
        else
        {
            // Newer path: builds a dedicated failures chart from the whole result, and titles the
            // page Failures.
            chart_id = registerResource(new ChartResource(getReport(), "failures",
                WpiChartFactory.createTestFailuresChart(analysis.getResult(), summary_def, summary_set, true, true, false)));
            _title = TextFactory.getText("Failures");
            _description = TextFactory.getText("SummarySection.failures.description");
        }

        _chart_url = getChartTag(chart_id);

        // This single table model backs both the export registered next and the on-page error
        // table.
        _table_model = analysis.getErrorAnalysis().getTableModel();

        String export_id = registerResource(new ExportResource(getReport(), "failures-export", _table_model));
        _export_url = getExportLink(export_id);

    }

    public String getTitle()
    {
        return _title;
    }

    public String getDescription()
    {
        return _description;
    }

    protected String getTemplateName()
    {
        return "loadtest/Errors.html";
    }

    protected void initializeDataProvider(ReportSectionDataProvider data)
    {
        super.initializeDataProvider(data);

        TabularDataListProvider table_provider = new TabularDataListProvider(_table_model, getReport().getMetricRenderingContext());

        // Sets left alignment for each of three columns.
        table_provider.setColumnAlignment(new ReportTableColumn.Alignment[] {ReportTableColumn.Alignment.LEFT,ReportTableColumn.Alignment.LEFT,ReportTableColumn.Alignment.LEFT});
        data.addTable("error_table", table_provider);

        data.addLink("failures_chart", _chart_url);
        data.addLink("failures-export", _export_url);

        // limited and summarized come from isLimitDisplayedErrors and isHideDuplicateErrors. They
        // let the template state whether errors were capped or duplicates hidden.
        data.addBoolean("limited", _analysis.getResult().getAnalysisSettings().isLimitDisplayedErrors());
        data.addBoolean("summarized", _analysis.getResult().getAnalysisSettings().isHideDuplicateErrors());

    }
}
