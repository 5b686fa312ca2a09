/*
 * Builds the report section for load-test errors and failures. The constructor does all resource
 * work up front. It picks a chart and a title and description pair depending on whether the
 * analysis defines the total-pages-failed metric, registers that chart and an export of the error
 * analysis table model, and keeps the resulting links in fields. initializeDataProvider then only
 * wraps the stored table model for display and passes the stored links and two analysis-setting
 * flags to the template.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestErrorsAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.provider.ReportTableColumn;

public class ErrorsSection extends ReportSection
{
    public ErrorsSection(ReportSection parent, LoadtestAnalysisFacade analysis)
    {
        super(parent, REPORT_ID);
        _analysis = analysis;
        
        // Chart data come from the result's test summary metric set, looked up by that
        // definition's set id. The branch below tests the analysis's own set definition instead.
        MetricSetDefinition set_def = analysis.getResult().getDefinition().getTestSummaryDefinition();
        IMetricSet metric_set = analysis.getResult().getMetricSetMap().getSet(set_def.getSetId());
        String chart_id;
        // Without TOTAL_PAGES_FAILED, the section falls back to a plain chart of total errors and
        // total users against elapsed time, titled Errors with the older description. Otherwise it
        // uses the dedicated test-failures chart titled Failures.
        if (analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED) < 0)
        {
            chart_id = registerResource(new ChartResource(getReport(), "failures",
                WpiChartFactory.createChart(set_def, metric_set,
                    new MetricDefinition[]
                    {
                        PredefinedMetricDefinition.TOTAL_ERRORS,
                        PredefinedMetricDefinition.TOTAL_USERS
                    }, 
                    PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false)
            ));
            _title = TextFactory.getText("Errors");
            _description = TextFactory.getText("FailuresSection.old_description");
        }
        else
        {
            chart_id = registerResource(new ChartResource(getReport(), "failures", 
                WpiChartFactory.createTestFailuresChart(analysis, set_def, metric_set, true, true, false)));
            _title = TextFactory.getText("Failures");
            _description = TextFactory.getText("SummarySection.failures.description");
        }
        // Both branches register under the same resource name, failures, so one chart exists and
        // only its tag is kept for initializeDataProvider.
        _chart_url = getChartTag(chart_id);
    
        LoadtestErrorsAnalysisFacade errors_analysis = analysis.getErrorAnalysis();
        _table_model = errors_analysis.getTableModel();
        
    
        // Registered once here; each initializeDataProvider call reuses the stored link rather
        // than registering another export.
        _export_url = getExportLink(registerResource(new ExportResource(getReport(), "failures-export", _table_model)));
    }
    
    @Override
    public String getTitle()
    {
        return(_title);
    }

    @Override
    public String getDescription()
    {
        return(_description);
    }
    
    @Override
    protected String getTemplateName()
    {
        return("loadtest/Errors.html");
    }

    @Override
    protected void initializeDataProvider(ReportSectionDataProvider provider)
    {
        super.initializeDataProvider(provider);
        
        TabularDataListProvider error_table = new TabularDataListProvider(_table_model, getReport().getMetricRenderingContext());
        // Exactly three LEFT entries are given, whatever number of columns the error table model
        // reports.
        error_table.setColumnAlignment(
            new ReportTableColumn.Alignment[]
            { 
                ReportTableColumn.Alignment.LEFT,
                ReportTableColumn.Alignment.LEFT, 
                ReportTableColumn.Alignment.LEFT 
            });
        provider.addTable("error_table", error_table);
        provider.addLink("failures_chart", _chart_url);
        provider.addLink("failures-export", _export_url);
        // limited and summarized mirror the analysis settings that cap the displayed errors and
        // hide duplicates, so the template can tell whether either is on.
        provider.addBoolean("limited", _analysis.getResult().getAnalysisSettings().isLimitDisplayedErrors());
        provider.addBoolean("summarized", _analysis.getResult().getAnalysisSettings().isHideDuplicateErrors());
    }
    
    private String _title;
    
    private String _description;

    /**
     * Error table model from the analysis's error facade, shared by the export and by every table
     * built in initializeDataProvider.
     */
    private MetricSetTabularModel _table_model;
    
    private LoadtestAnalysisFacade _analysis;
    
    private String _export_url;

    private String _chart_url;
    
    public static final String REPORT_ID = "errors";
}
