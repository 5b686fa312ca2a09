/*
 * Presents the slowest-pages analysis as one section holding up to two views, one by users and one
 * by time, each backed by its own PeakPageAnalysisFacade. The provider flags analyze_by_users and
 * analyze_by_time decide which views get a chart, a table and an export link. Charts are
 * registered as ChartResources under names from getChartLinkName: on the shared report provider
 * when the analysis metric is AVG_DUR, and on this section's own provider otherwise.
 * initializeDataProvider then reads each chart link back under that same name and republishes it
 * as chart_byusers or chart_bytime.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChart;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PeakPageAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.provider.ReportSectionDataProvider;

public class SlowestPagesDetailSection extends CompoundSection
{
    /**
     * By-time analysis; its analysis metric also drives the title, the chart axis label and the
     * resource names.
     */
    private PeakPageAnalysisFacade _ppd_analysis;
    /**
     * By-users analysis. It supplies the table and chart data and names the chart link, but the
     * chart's metric is taken from _ppd_analysis.
     */
    private PeakPageAnalysisFacade _userlevel_analysis;

    public static final String NAME = "SlowestPages";

    public SlowestPagesDetailSection(ReportSection parent, 
        PeakPageAnalysisFacade ppd_analysis,
        PeakPageAnalysisFacade userlevel_analysis
    )
    {
        super(parent, NAME);
        _ppd_analysis = ppd_analysis;
        _userlevel_analysis = userlevel_analysis;
    }
    
    @Override
    public String getTitle()
    {    
        // The text key is built from the metric id, so each analysis metric needs its own
        // SlowestPagesSection.<id> entry.
        return TextFactory.getText("SlowestPagesSection." + _ppd_analysis.getAnalysisMetric().getId());
    }

    public String getSubTitle()
    {
        return TextFactory.getText("Combined_chart");
    }

    @Override
    protected String getTemplateName() 
    {
        return "loadtest/SlowestPagesDetail.html";
    }
    
    @Override
    public String getDescription()
    {
        return TextFactory.getText("SlowestPagesSection.description", new Object[] {Integer.valueOf(_ppd_analysis.getNumberPages())});
    }
 
    @Override
    public boolean isExpandedByDefault()
    {
        return false;
    }
  
    @Override
    public void initializeSharedDataProvider(ReportDataProvider provider)
    {
        super.initializeSharedDataProvider(provider);
        // AVG_DUR charts are built here against the shared provider, and every other metric is
        // built in initializeDataProvider, so each chart is built in exactly one of the two
        // places.
        if (_ppd_analysis.getAnalysisMetric().equals(PredefinedMetricDefinition.AVG_DUR)) {
            initializeCharts(provider);
        }
    }
 
    @Override
    protected void initializeDataProvider(ReportSectionDataProvider provider)
    {
        super.initializeDataProvider(provider);
        // Charts must be registered before the getLink calls below read their links back.
        if (!_ppd_analysis.getAnalysisMetric().equals(PredefinedMetricDefinition.AVG_DUR)) {
            initializeCharts(provider);
        }
        if (provider.getBoolean("analyze_by_users")) {
            MetricSetTabularModel userlevel_table_model = _userlevel_analysis.getTableModel();
            provider.addTable("table_byusers", new TabularDataListProvider(userlevel_table_model, getReport().getMetricRenderingContext()));
            provider.addLink("export_byusers", getExportLink(registerResource(new ExportResource(getReport(), "SlowestPagesByUsers", userlevel_table_model))));
            // Looked up under the name initializeCharts registered, so both methods must pass the
            // same metric and flag to getChartLinkName.
            String chart_link = provider.getLink(getChartLinkName(_userlevel_analysis.getAnalysisMetric(), true));
            provider.addLink("chart_byusers", chart_link);
        }
        if (provider.getBoolean("analyze_by_time")) {
            MetricSetTabularModel table_model = _ppd_analysis.getTableModel();
            provider.addTable("table_bytime", new TabularDataListProvider(table_model, getReport().getMetricRenderingContext()));
            provider.addLink("export_bytime", getExportLink(registerResource(new ExportResource(getReport(), "SlowestPages", table_model))));
            String chart_link = provider.getLink(getChartLinkName(_ppd_analysis.getAnalysisMetric(), false));
            provider.addLink("chart_bytime", chart_link);
        }
    }
 
    private void initializeCharts(ReportDataProvider provider)
    {
        MetricDefinition metfic_def = _ppd_analysis.getAnalysisMetric();
        // Example: a metric named Average Duration gives "Average Duration (seconds)", with the
        // unit text localized.
        String axis_label = metfic_def.getName() + " (" + TextFactory.getText("seconds") + ")";
        if (provider.getBoolean("analyze_by_users")) {
            //--------------------- CREATE NEW CHART
            WpiChart chart 
                = WpiChartFactory.createPeakPageDurationSummaryChart(
                          _userlevel_analysis, 
                          _ppd_analysis.getAnalysisMetric(),
                          axis_label,
                          false, // without_title
                          true, // show_alt_link
                          true // rollup to user levels
                          );
            // The two resource names differ by the "byusers." infix, so the two charts for the
            // same metric do not collide.
            String link = getChartTag(registerResource(new ChartResource(getReport(), "slowestPages.byusers." + metfic_def.getId(), chart)));
            provider.addLink(getChartLinkName(_userlevel_analysis.getAnalysisMetric(), true), link);
        }
        if (provider.getBoolean("analyze_by_time")) {
            //--------------------- CREATE NEW CHART
            WpiChart chart 
                = WpiChartFactory.createPeakPageDurationSummaryChart(
                          _ppd_analysis, 
                          _ppd_analysis.getAnalysisMetric(),
                          axis_label,
                          false, // without_title
                          true, // show_alt_link
                          false // rollup to user levels
                          );
            String link = getChartTag(registerResource(new ChartResource(getReport(), "slowestPages." + metfic_def.getId(), chart)));
            provider.addLink(getChartLinkName(_ppd_analysis.getAnalysisMetric(), false), link);
        }
    }
 
    public static String getChartLinkName(MetricDefinition metric_def, boolean analyze_by_users)
    {
        // Example: metric id dur with analyze_by_users true gives
        // shared.slow_pages.chart.byusers.dur; with false it gives shared.slow_pages.chart.dur.
        StringBuffer buffer = new StringBuffer();
        buffer.append("shared.slow_pages.chart.");
        if (analyze_by_users) {
            buffer.append("byusers.");
        }
        buffer.append(metric_def.getId());
        return buffer.toString();
    }


}
