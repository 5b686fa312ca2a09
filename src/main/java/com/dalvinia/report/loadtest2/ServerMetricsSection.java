/*
 * Groups the sections for individual server metrics under one compound section that starts
 * collapsed. The constructor creates one ServerMetricSection for each server metric of the
 * analysis, in the order getServerMetrics returns them. Each of those child sections produces its
 * own charts, tables and export links. The title, heading and description are localized texts, and
 * the section uses the generic SimpleSection template.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.AllServersMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerMetricAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

import java.util.Set;

public class ServerMetricsSection extends CompoundSection 
{
  static public final String REPORT_ID = "server-metrics";
  
  public ServerMetricsSection(ReportSection parent, LoadtestAnalysisFacade analysis)
  {
    super(parent, REPORT_ID);
    
    AllServersMetricDefinition server_defs = analysis.getResult().getDefinition().getServerDefinition();
    Set<MetricDefinition> server_metrics = server_defs.discoverAvailableDefinitions();
    server_metrics.remove(PredefinedMetricDefinition.ELAPSED_TIME);

    // Every server metric gets its own child section, with no filtering here.
    for(ServerMetricAnalysisFacade server_metric : analysis.getServerMetrics())
    {
      ServerMetricSection section = new ServerMetricSection(this, server_metric);
      addSection(section);
    }
  }
  
  public String getTitle() 
  {
    return TextFactory.getText("Individual_Metrics");
  }
  
  public String getHeading() 
  { 
    return TextFactory.getText("Detailed_Server_Metrics"); 
  }
  
  public String getDescription() 
  {
    return TextFactory.getText("ServerMetricsSection.description");
  }
  
  protected String getTemplateName() { return "SimpleSection.html"; }
  
  /**
   * Starts collapsed, unlike the checklist section, so the metric sections are hidden until the
   * reader opens them.
   */
  public boolean isExpandedByDefault() { return false; }
}
