package com.dalvinia.report.loadtest2;

import com.dalvinia.chart.WpiChart;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerMetricAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.provider.ReportSectionDataProvider;

/**
 * This section is for leaf sections that break a particular metric down by
 * server. It includes a chart comparing the given metric between the
 * servers, a table with the metric, and export links for the data.
 */
public class ServerMetricSection extends ReportSection 
{
  /**
   * Analysis of one metric across all servers.
   */
  private ServerMetricAnalysisFacade _analysis;
  
  /**
   * The metric id is appended to this prefix to name chart and export resources. For example, an
   * id "cpu" gives "server-metric-cpu".
   */
  public static final String REPORT_ID = "server-metric-";
  /**
   * Prefix for the by-users export, kept apart from the by-time export name built from REPORT_ID.
   */
  public static final String USER_LEVEL_REPORT_ID = "server-metric-byusers";
  
  public ServerMetricSection(ReportSection parent, 
                             ServerMetricAnalysisFacade analysis)
  {
    super(parent, REPORT_ID);
    
    _analysis = analysis;
  }
  
  public String getTitle() { return _analysis.getMetricDef().getName(); }
  public String getDescription() 
  { 
    return _analysis.getMetricDef().getDescription(); 
  }
  
  protected String getTemplateName() { return "loadtest/ServerMetric.html"; }
  
  /**
   * Key under which a chart link is shared. For id "cpu", the by-users key is
   * "shared.server.chart.byusers.cpu" and the by-time key is "shared.server.chart.cpu".
   * initializeSharedDataProvider writes links under this name and initializeDataProvider reads
   * them back by it, so both must pass the same flag.
   */
  public static String getChartLinkName(MetricDefinition metric_def, 
                                        boolean analyzed_by_users)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("shared.server.chart.");
    if(analyzed_by_users) buffer.append("byusers.");
    buffer.append(metric_def.getId());
    return buffer.toString();
  }
  
  /**
   * Produce the charts for this section. If the data provider is configured
   * to show analysis by user load, a chart of the metric against the user
   * load level is made. If it is configured to show analysis by time, a
   * chart of all servers over elapsed time is made.
   */
  public void initializeSharedDataProvider(ReportDataProvider provider)
  {
    super.initializeSharedDataProvider(provider);
    
    if(provider.getBoolean("analyze_by_users"))
    {
      MetricSetDefinition userlevel_definition 
        = _analysis.getUserlevelSetDefinition();

      IMetricSet userlevel_metric_set = _analysis.getUserlevelMetricSet();

      // The final argument is true here and false for the by-time chart; the other arguments are
      // the same.
      WpiChart users_chart 
        = WpiChartFactory.createMultipleServersMetricChart(userlevel_definition, 
                                                           userlevel_metric_set, 
                                                           _analysis.getMetricDef().getName(), 
                                                           true, 
                                                           true, 
                                                           false,
                                                           true);
      
      // This chart is registered with USER_LEVEL_REPORT_ID plus the metric id, the by-time chart with REPORT_ID.
      provider.addLink(getChartLinkName(_analysis.getMetricDef(), true), 
                       getChartTag(registerResource(
                                                    new ChartResource(getReport(), 
                                                                      USER_LEVEL_REPORT_ID+_analysis.getMetricDef().getId(),
                                                                      users_chart))));
    }
      
    if(provider.getBoolean("analyze_by_time"))
    {
      WpiChart chart 
        = WpiChartFactory.createMultipleServersMetricChart(_analysis.getCombinedSetDefinition(), 
                                                           _analysis.getCombinedMetricSet(), 
                                                           _analysis.getMetricDef().getName(), 
                                                           true, 
                                                           true, 
                                                           false,
                                                           false);
      
      provider.addLink(getChartLinkName(_analysis.getMetricDef(), false), 
                       getChartTag(registerResource(
                                                    new ChartResource(getReport(), 
                                                                      REPORT_ID+_analysis.getMetricDef().getId(),
                                                                      chart))));

    }
  }
  
  /**
   * Produce the table providers for this section. Tables are made by user
   * level and/or by elapsed time, depending on the configuration of the
   * section, and are registered for export.
   */
  protected void initializeDataProvider(ReportSectionDataProvider provider)
  {
    super.initializeDataProvider(provider);

    if(provider.getBoolean("analyze_by_users"))
    {
      MetricSetDefinition userlevel_definition 
        = _analysis.getUserlevelSetDefinition();
      IMetricSet userlevel_metric_set = _analysis.getUserlevelMetricSet();

      // The array has one slot per definition in the set. The set's last definition is USER_LEVEL,
      // appended by the user-level merge, so slot 0 holds USER_LEVEL and slots 1 to n-1 take
      // definitions 0 to n-2. For example, with n = 4 they hold USER_LEVEL, def0, def1 and def2.
      MetricDefinition[] userlevel_metrics 
        = new MetricDefinition[userlevel_definition.getNumberDefinitions()];
      userlevel_metrics[0] = PredefinedMetricDefinition.USER_LEVEL;
      for(int i=0; i<userlevel_metrics.length - 1; i++)
      {
        userlevel_metrics[i + 1] = userlevel_definition.getDefinition(i);
      }
      
      // Reads the chart link stored by initializeSharedDataProvider and republishes it under this
      // section's own key. It depends on that shared link having been added under the same name.
      String chart_link = provider.getLink(getChartLinkName(_analysis.getMetricDef(), true));
      provider.addLink("chart_byusers", chart_link);
      
      TabularDataProvider userlevel_table 
        = new CustomMetricSetTabularModel(userlevel_definition, userlevel_metric_set, userlevel_metrics);
      
      provider.addTable("table_byusers", 
                        new TabularDataListProvider(userlevel_table, 
                                                    getReport().getMetricRenderingContext()));
      
      // The export name uses USER_LEVEL_REPORT_ID, so it differs from the by-time export, which
      // uses REPORT_ID.
      provider.addLink("export_byusers", 
                       getExportLink(registerResource(new ExportResource(getReport(), 
                                                                         USER_LEVEL_REPORT_ID+_analysis.getMetricDef().getId(), 
                                                                         userlevel_table))));
    }

    if(provider.getBoolean("analyze_by_time"))
    {
      // Reuses the by-time chart link from the shared provider, as in the by-users block.
      String chart_link = provider.getLink(getChartLinkName(_analysis.getMetricDef(), false));
      provider.addLink("chart_bytime", chart_link);

      MetricSetDefinition combined_set_def = _analysis.getCombinedSetDefinition();
      IMetricSet combined_set = _analysis.getCombinedMetricSet();
      
      // The by-time table shows every metric in the combined set, not a chosen list.
      TabularDataProvider table 
        = new SimpleMetricSetTabularModel(combined_set_def, combined_set);
      
      // The displayed table is abbreviated, while the export below receives the full table.
      provider.addTable("table_bytime", 
                        new TabularDataListProvider(
                                                    new AbbreviatedTabularDataProvider(table), 
                                                    getReport().getMetricRenderingContext()));
      
      provider.addLink("export_bytime", 
                       getExportLink(registerResource(new ExportResource(getReport(), 
                                                                         REPORT_ID+_analysis.getMetricDef().getId(), 
                                                                         table))));
    }
  }
}
