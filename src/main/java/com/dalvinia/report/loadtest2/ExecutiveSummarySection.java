/*
 * Builds the executive summary page, which is mostly links to other report sections and chart
 * links looked up by name. initializeDataProvider first reads the analyze_by_users flag. It then
 * adds rendered links to the user capacity, performance goals, slowest pages, top-level metrics
 * and servers sections. Next it copies the slowest-pages chart link and, when the analysis has
 * servers, up to four server chart links. The public getters expose the by-users setting, whether
 * servers exist and see-full-analysis links.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.builder.ReportSectionLinkMetric;
import com.dalvinia.report.builder.ReportSectionLinkRenderer;
import com.dalvinia.report.provider.ReportSectionDataProvider;

public class ExecutiveSummarySection extends ReportSection 
{
    private LoadtestAnalysisFacade _analysis;
    /**
     * Also used by LoadtestReport2.getDefaultSection to find this section.
     */
    public static final String NAME = "ExecutiveSummary";
    public ExecutiveSummarySection(ReportSection top_section, LoadtestAnalysisFacade analysis) 
    {
        super(top_section, NAME);
        _analysis = analysis;
    }

    public String getTitle()
    {
        return TextFactory.getText("Executive_Summary");
    }

    @Override
    protected String getTemplateName() 
    {
        return "loadtest/ExecutiveSummary.html";
    }

    protected void initializeDataProvider(ReportSectionDataProvider data)
    {
        super.initializeDataProvider(data);

        // Read back from the provider, not from the settings. It selects which chart link names
        // are looked up below, since getChartLinkName takes it as an argument.
        boolean is_by_users = data.getBoolean("analyze_by_users");

        //Add dynamic links
        ReportContext report_context = new ReportContext(getReport());

        // Each link targets a section by name through ReportSectionLinkMetric and fills
        // go_to_X_section_>> with that section's title. One ReportContext is shared by all five
        // renders.
        data.addLink("usercap.link",
                ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric("UserCapacity",
                    TextFactory.getText("go_to_X_section_>>", TextFactory.getText("User_Capacity"))), report_context));
        
        data.addLink("perfgoals.link",
                ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric("PerformanceGoals",
                        TextFactory.getText("go_to_X_section_>>", TextFactory.getText("Performance_Goals"))), report_context));
        
        // The slowest pages link targets the section named ppd.
        data.addLink("slowest_pages.link",
                ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric("ppd",
                        TextFactory.getText("go_to_X_section_>>", TextFactory.getText("Slowest_Pages"))), report_context));
        
        // The top-level metrics link targets the section named Summary, the same name
        // LoadtestReport2 falls back to as its default section.
        data.addLink("tlm.link",
                ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric("Summary",
                        TextFactory.getText("go_to_X_section_>>", TextFactory.getText("Top-level_Metrics"))), report_context));
        
        data.addLink("servers.link",
                ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric("servers",
                        TextFactory.getText("go_to_X_section_>>", TextFactory.getText("Servers"))), report_context));

        //Link to Slowest Pages chart
        data.addLink("slowest_pages_chart",
                data.getLink(SlowestPagesDetailSection.getChartLinkName(PredefinedMetricDefinition.AVG_DUR, is_by_users)));


        //Add Server Chart images if available
        if ((_analysis.getServers().size()) > 0)
        {
            // Reached only when the analysis lists at least one server; with none, no server chart
            // keys or flags are added. Each link is fetched under the name
            // ServerMetricSection.getChartLinkName returns for the metric and the by-users flag.
            data.addBoolean("has_monitored_servers", true);

            String cpu_link = data.getLink(ServerMetricSection.getChartLinkName(PredefinedMetricDefinition.CPU_PCT, is_by_users));
            // When no link is found under that name, the template gets has_cpu_chart set to false
            // instead of a cpu_chart link. When a link is found, no has_cpu_chart flag is added.
            if (cpu_link == null)
                data.addBoolean("has_cpu_chart", false);
            else
                data.addLink("cpu_chart", cpu_link);

            String mem_link = data.getLink(ServerMetricSection.getChartLinkName(PredefinedMetricDefinition.MEMORY_PCT, is_by_users));
            if (mem_link == null)
                data.addBoolean("has_mem_chart", false);
            else
                data.addLink("mem_chart", mem_link);

            // The network chart uses the bytes-transmitted-per-second metric. The null check works
            // the same way as for CPU and memory.
            String net_link = data.getLink(ServerMetricSection.getChartLinkName(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC, is_by_users));
            if (net_link == null)
                data.addBoolean("has_net_chart", false);
            else
                data.addLink("net_chart", net_link);            
            
            String disk_link = data.getLink(ServerMetricSection.getChartLinkName(PredefinedMetricDefinition.DISK_PCT_IOTIME, is_by_users));
            if (disk_link == null)
                data.addBoolean("has_disk_chart", false);
            else
                data.addLink("disk_chart", disk_link);

        }

    }

    /**
     * Reads the setting straight from the result's analysis settings, unlike
     * initializeDataProvider, which reads it from the provider.
     */
    public boolean isAnalyzeByUsersEnabled()
    {
        return _analysis.getResult().getAnalysisSettings().isAnalyzeByUsersEnabled();
    }

    /**
     * Same server-count test that guards the server chart block.
     */
    public boolean hasServers()
    {
        return (_analysis.getServers().size() > 0);
    }

    /**
     * Unlike the go_to links, these three getters use the see_full_analysis_>> text and build a
     * new ReportContext on each call.
     */
    public String getUserCapacitySectionLink()
    {
        return ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric("UserCapacity",
                TextFactory.getText("see_full_analysis_>>")), new ReportContext(getReport()));
    }

    public String getPerformanceGoalsSectionLink()
    {
        return ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric("PerformanceGoals",
                        TextFactory.getText("see_full_analysis_>>")), new ReportContext(getReport()));
    }

    public String getSlowestPagesSectionLink()
    {
        return ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric("ppd",
                        TextFactory.getText("see_full_analysis_>>")), new ReportContext(getReport()));
    }
}
