package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

/**
 * The testcases of the load test in one table, each linked to its own section.
 */
public class TestcasesSummarySection extends ReportSection
{
    public static final String REPORT_ID = "testcases";

    public TestcasesSummarySection(ReportSection parent, LoadtestAnalysisFacade analysis)
    {
        super(parent, REPORT_ID);
        _table = analysis.getTestcaseAnalysis().getTableModel();
        _export_id = registerResource(new ExportResource(getReport(), "testcases", _table));
    }

    @Override
    public String getTitle()
    {
        return TextFactory.getText("Testcases");
    }

    @Override
    protected String getTemplateName()
    {
        return "loadtest/TestcasesSummary.html";
    }

    @Override
    protected void initializeDataProvider(ReportSectionDataProvider provider)
    {
        super.initializeDataProvider(provider);
        provider.addTable("table", new TabularDataListProvider(_table, getReport().getMetricRenderingContext()));
        provider.addLink("export", getExportLink(_export_id));
    }

    private final MetricSetTabularModel _table;
    private final String _export_id;
}
