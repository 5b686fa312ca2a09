/*
 * Fills the executive summary template with navigation links to other sections and with chart
 * links that other sections have already placed in the same data provider. The "analyze_by_users"
 * flag picks which chart link names are looked up, so those sections must have added their links
 * before this one runs. Server chart lookups happen only when the analysis has monitored servers.
 * A missing server chart is marked with a false flag instead of a link. Separate accessors render
 * "see full analysis" links for the template.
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

public class ExecutiveSummarySection extends ReportSection {

  private LoadtestAnalysisFacade _analysis;
  public static final String NAME = "ExecutiveSummary";
  
  public ExecutiveSummarySection(ReportSection parent, LoadtestAnalysisFacade analysis) {
    super(parent, NAME);
    _analysis = analysis;
  }

  @Override
  public String getTitle() {
    return TextFactory.getText("Executive_Summary");
  }
  
  @Override
  protected String getTemplateName() {
    return "loadtest/ExecutiveSummary.html";
  }
  
  @Override
  protected void initializeDataProvider(ReportSectionDataProvider provider) {
    super.initializeDataProvider(provider);

    // by_users selects which variant of each chart link name is looked up below.
    boolean by_users = provider.getBoolean("analyze_by_users");
    ReportContext report_context = new ReportContext(getReport());

    // Each navigation link targets a section by its name string ("UserCapacity",
    // "PerformanceGoals", "ppd", "Summary", "servers"). Its label is the localized "go to X
    // section" text with the section's title filled in.
    provider.addLink("usercap.link", ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric("UserCapacity", 
                                                        TextFactory.getText("go_to_X_section_>>",TextFactory.getText("User_Capacity"))), report_context));

    provider.addLink("perfgoals.link", ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric("PerformanceGoals", 
                                                            TextFactory.getText("go_to_X_section_>>",TextFactory.getText("Performance_Goals"))), report_context));
    
    provider.addLink("slowest_pages.link", ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric("ppd", 
                                                             TextFactory.getText("go_to_X_section_>>",TextFactory.getText("Slowest_Pages"))), report_context));

    provider.addLink("tlm.link", ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric("Summary", 
                                                               TextFactory.getText("go_to_X_section_>>",TextFactory.getText("Top-level_Metrics"))), report_context));
    provider.addLink("servers.link", ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric("servers", 
                                                              TextFactory.getText("go_to_X_section_>>",TextFactory.getText("Servers"))), report_context));
    
    // Copies the average-duration chart link published under the key that
    // SlowestPagesDetailSection.getChartLinkName builds for the current by_users mode.
    String link = provider.getLink(SlowestPagesDetailSection.getChartLinkName(PredefinedMetricDefinition.AVG_DUR, by_users));
    provider.addLink("slowest_pages_chart", link);

    // has_monitored_servers is added only when it is true. With no servers, neither it nor any
    // server chart key is set.
    if (_analysis.getServers().size() > 0) {
      provider.addBoolean("has_monitored_servers", true);
      
      String cpu_link = provider.getLink(ServerMetricSection.getChartLinkName(PredefinedMetricDefinition.CPU_PCT, by_users));
      // Each server chart follows the same pattern. A missing link adds the flag as false, while a
      // present link adds only the link and no true flag.
      if (cpu_link == null) {
        provider.addBoolean("has_cpu_chart", false);
      } else {
        provider.addLink("cpu_chart", cpu_link);
      }

      String mem_link = provider.getLink(ServerMetricSection.getChartLinkName(PredefinedMetricDefinition.MEMORY_PCT, by_users));
      if (mem_link == null) {
        provider.addBoolean("has_mem_chart", false);
      } else {
        provider.addLink("mem_chart", mem_link);
      }

      String net_link = provider.getLink(ServerMetricSection.getChartLinkName(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC, by_users));
      if (net_link == null) {
        provider.addBoolean("has_net_chart", false);
      } else {
        provider.addLink("net_chart", net_link);
      }

      String disk_link = provider.getLink(ServerMetricSection.getChartLinkName(PredefinedMetricDefinition.DISK_PCT_IOTIME, by_users));
      if (disk_link == null) {
        provider.addBoolean("has_disk_chart", false);
      } else {
        provider.addLink("disk_chart", disk_link);
      }
    } 
  }
  
  /**
   * Uses the same test as initializeDataProvider: true when the analysis reports at least one
   * server.
   */
  public boolean hasServers() {
    if (_analysis.getServers().size() > 0) {
      return true;
    }
    
    return false;
  }
  
  /**
   * These three accessors share the "see_full_analysis" label and build a fresh ReportContext on
   * each call. They target the same section names as the matching navigation links.
   */
  public String getUserCapacitySectionLink() {
    return ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric("UserCapacity", 
        TextFactory.getText("see_full_analysis_>>")), new ReportContext(getReport()));
  }
  
  public String getPerformanceGoalsSectionLink() {
    return ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric("PerformanceGoals", 
        TextFactory.getText("see_full_analysis_>>")), new ReportContext(getReport()));
  }
  
  public String getSlowestPagesSectionLink() {
    return ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric("ppd", 
        TextFactory.getText("see_full_analysis_>>")), new ReportContext(getReport()));
  }
  
}
