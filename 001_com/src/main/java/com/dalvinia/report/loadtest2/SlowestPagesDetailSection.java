/*
 * Builds a collapsed report section listing the slowest pages for one analysis metric, which
 * appears both as a table per time interval and as one per user level. Each view is shown only
 * when the data provider's analyze_by_time or analyze_by_users flag is set. initializeCharts
 * creates the charts and stores each one's tag under a link name from getChartLinkName. It runs
 * from initializeSharedDataProvider for the AVG_DUR metric and from initializeDataProvider for any
 * other metric. initializeDataProvider then reads those links back by the same names and publishes
 * them as chart_bytime and chart_byusers, next to the tables and export links.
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
     * Analysis per time interval. Its analysis metric drives the title, the chart axis label and
     * the choice of provider for the charts.
     */
    private PeakPageAnalysisFacade _ppd_analysis;
    /**
     * Analysis per user level. It is read only when the provider's analyze_by_users flag is true.
     */
    private PeakPageAnalysisFacade _userlevel_analysis;

    public static final String NAME = "SlowestPages";

    public SlowestPagesDetailSection(ReportSection parent, PeakPageAnalysisFacade ppd_analysis,
                                     PeakPageAnalysisFacade userlevel_analysis)
    {
        super(parent, "SlowestPages");
        _ppd_analysis = ppd_analysis;
        _userlevel_analysis = userlevel_analysis;
    }

    @Override
    public String getTitle()
    {
        // The text key is built from the metric id, so the two sections made by
        // SlowestPagesSection (AVG_DUR and MAX_DUR) get different titles.
        return TextFactory.getText("SlowestPagesSection." + _ppd_analysis.getAnalysisMetric().getId());
    }

    public String getSubTitle()
    {
        return TextFactory.getText("Combined_chart");
    }

    protected String getTemplateName()
    {
        return "loadtest/SlowestPagesDetail.html";
    }

    public String getDescription()
    {
        // The page count from the analysis fills the first placeholder of the localized
        // description.
        return TextFactory.getText("SlowestPagesSection.description",
                                    new Object[] { _ppd_analysis.getNumberPages() });
    }

    @Override
    public boolean isExpandedByDefault()
    {
        return false;
    }

    public void initializeSharedDataProvider(ReportDataProvider provider)
    {
        // The superclass sets up the shared provider first, and the charts are added to it
        // afterwards.
        super.initializeSharedDataProvider(provider);

        // Only the AVG_DUR section puts its charts in the shared provider. The negated test in
        // initializeDataProvider makes every other metric create them per section instead, so each
        // section builds its charts exactly once.
        if (_ppd_analysis.getAnalysisMetric().equals(PredefinedMetricDefinition.AVG_DUR))
        {
            initializeCharts(provider);
        }
    }

    protected void initializeDataProvider(ReportSectionDataProvider provider)
    {
        // The superclass setup runs before the local tables and links are added.
        super.initializeDataProvider(provider);

        // This is the exact complement of the check in initializeSharedDataProvider, so a chart is
        // never registered twice for the same section.
        if (!_ppd_analysis.getAnalysisMetric().equals(PredefinedMetricDefinition.AVG_DUR))
        {
            initializeCharts(provider);
        }

        // The per-user table, export link and chart link are added only when user-level analysis
        // is enabled. The same flag also decides whether initializeCharts created the per-user
        // chart.
        if (provider.getBoolean("analyze_by_users"))
        {
            MetricSetTabularModel userlevel_table_model = _userlevel_analysis.getTableModel();

            provider.addTable("table_byusers", new TabularDataListProvider(userlevel_table_model,
                                                                        getReport().getMetricRenderingContext()));

            // The export resource must be registered before getExportLink can turn it into a link.
            provider.addLink("export_byusers", getExportLink(registerResource(new ExportResource(getReport(),
                "SlowestPagesByUsers", userlevel_table_model))));

            // The name is built with the same arguments initializeCharts used when storing the
            // chart tag (the user-level metric and true). If the arguments drift apart, this
            // lookup no longer finds the chart.
            String chart_link = provider.getLink(getChartLinkName(_userlevel_analysis.getAnalysisMetric(), true));
            provider.addLink("chart_byusers", chart_link);
        }

        if (provider.getBoolean("analyze_by_time"))
        {
            MetricSetTabularModel table_model = _ppd_analysis.getTableModel();

            provider.addTable("table_bytime", new TabularDataListProvider(table_model,
                                                                        getReport().getMetricRenderingContext()));

            provider.addLink("export_bytime", getExportLink(registerResource(new ExportResource(getReport(),
                "SlowestPages", table_model))));

            // The lookup uses false for the by-users argument, which matches the key stored for
            // the per-time chart.
            String chart_link = provider.getLink(getChartLinkName(_ppd_analysis.getAnalysisMetric(), false));
            provider.addLink("chart_bytime", chart_link);
        }
    }

    private void initializeCharts(ReportDataProvider provider)
    {
        MetricDefinition metfic_def = _ppd_analysis.getAnalysisMetric();

        // The axis label is the metric name with a localized seconds unit in parentheses, and both
        // charts share it.
        String axis_label = metfic_def.getName() + " (" + TextFactory.getText("seconds") + ")";

        if (provider.getBoolean("analyze_by_users"))
        {
            WpiChart chart = WpiChartFactory.createPeakPageDurationSummaryChart(
                                    _userlevel_analysis, _ppd_analysis.getAnalysisMetric(), axis_label, false, true, true);

            // The resource name has a "byusers." segment so it differs from the per-time chart's
            // name for the same metric id.
            String link = getChartTag(registerResource(new ChartResource(getReport(), "slowestPages.byusers." +
                                                                metfic_def.getId(), chart)));

            // The chart tag is stored under the shared link name that initializeDataProvider later
            // looks up.
            provider.addLink(getChartLinkName(_userlevel_analysis.getAnalysisMetric(), true), link);
        }

        if (provider.getBoolean("analyze_by_time"))
        {
            WpiChart chart = WpiChartFactory.createPeakPageDurationSummaryChart(
                                    _ppd_analysis, _ppd_analysis.getAnalysisMetric(),
                                                axis_label, false, true, false);

            // The resource name includes the metric id, so the AVG_DUR and MAX_DUR sections
            // register distinct chart resources.
            String link = getChartTag(registerResource(new ChartResource(getReport(), "slowestPages." +
                                                                metfic_def.getId(), chart)));

            provider.addLink(getChartLinkName(_ppd_analysis.getAnalysisMetric(), false), link);
        }
    }

    public static String getChartLinkName(MetricDefinition metric_def, boolean analyze_by_users)
    {
        // For a metric with id M, the result is "shared.slow_pages.chart.M", or
        // "shared.slow_pages.chart.byusers.M" when analyze_by_users is true. The method is public
        // and static, so the same key can be built outside an instance.
        StringBuffer buffer = new StringBuffer();
        buffer.append("shared.slow_pages.chart.");

        if (analyze_by_users)
        {
            buffer.append("byusers.");
        }

        buffer.append(metric_def.getId());

        return buffer.toString();
    }
}
