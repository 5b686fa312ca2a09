/*
 * Shows one group of metrics for a single server: a chart, a table and an export link for analysis
 * by user level, and another such set for analysis by elapsed time. The charts, title, heading,
 * section id and metric list all come from the constructor, so the caller decides what the group
 * holds. This class joins them with the server's data. initializeDataProvider checks the
 * analyze_by_users and analyze_by_time flags separately, so either set of entries, both or neither
 * may be present. Every resource is registered under the section id followed by the server name.
 */
package com.dalvinia.report.loadtest2;

import com.dalvinia.chart.WpiChart;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.CustomMultipleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

import java.util.ArrayList;
import java.util.Collections;

public class ServerMetricGroupSection extends ReportSection
{
  private LoadtestAnalysisFacade _analysis;
  private ServerAnalysisFacade _server;
  private WpiChart _chart;
  private WpiChart _byusers_chart;
  private String _title;
  private String _heading;
  private String _section_id;
  /**
   * These metrics are shown in both tables. The by-users table adds USER_LEVEL in front of them.
   */
  private MetricDefinition[] _table_metrics;
  
  public static final String REPORT_ID = "server-metric-group";
  
  public ServerMetricGroupSection(ReportSection parent, 
                                  LoadtestAnalysisFacade analysis, 
                                  ServerAnalysisFacade server, 
                                  WpiChart chart,
                                  WpiChart byusers_chart,
                                  String title,
                                  String heading,
                                  String section_id,
                                  MetricDefinition[] table_metrics)
  {
    super(parent, REPORT_ID);
    
    _analysis = analysis;
    _server = server;
    _chart = chart;
    _byusers_chart = byusers_chart;
    _title = title;
    _heading = heading;
    _section_id = section_id;
    _table_metrics = table_metrics;
  }

  /**
   * Joins the test summary definition of the whole result with the server's set definition and the
   * result's metric set map, and shows only the metrics in table_metrics.
   */
  private CustomMultipleMetricSetTabularModel getTableModelByTime(LoadtestResult result, 
                                                                     ServerAnalysisFacade server, 
                                                                     MetricDefinition[] table_metrics)
  {
    return CustomMultipleMetricSetTabularModel.createModelWithUsersAndTime(result.getDefinition().getTestSummaryDefinition(), 
                                                                           server.getSetDefinition(), 
                                                                           table_metrics, 
                                                                           result.getMetricSetMap());
  }
  
  public String getTitle()
  {
    return _title;
  }

  public String getHeading()
  {
    return _heading;
  }
  
  protected String getTemplateName()
  {
    return "loadtest/ServerMetricGroup.html";
  }
  
  protected void initializeDataProvider(ReportSectionDataProvider provider)
  {
    super.initializeDataProvider(provider);

    // The flag is read back from the provider, not held by this section.
    if(provider.getBoolean("analyze_by_users"))
    {
      // The chart and the export both use the section id followed by the server name. For example,
      // a section id of cpu and a server named web1 give cpuweb1. The by-time resources below
      // reuse the same name.
      provider.addLink("chart_by_users", 
                       getChartTag(registerResource(
                                                    new ChartResource(getReport(), 
                                                                      _section_id+_server.getName(),
                                                                      _byusers_chart))));

      MetricSetDefinition set_def = _server.getUserlevelSetDefinition();
      IMetricSet set = _server.getUserlevelMetricSet();
      ArrayList<MetricDefinition> metric_list = new ArrayList<MetricDefinition>();
      // USER_LEVEL comes first in the metrics handed to the table model, followed by the group's
      // metrics in their given order. With two table metrics the array holds three entries.
      metric_list.add(PredefinedMetricDefinition.USER_LEVEL);
      Collections.addAll(metric_list, _table_metrics);
      // The array is sized to the list, so toArray fills it and returns it directly.
      MetricDefinition[] metrics_to_show = metric_list.toArray(new MetricDefinition[metric_list.size()]);

      CustomMetricSetTabularModel table_model_by_users 
        = new CustomMetricSetTabularModel(set_def, set, metrics_to_show);

      provider.addTable("table_by_users", 
                        new TabularDataListProvider(table_model_by_users, 
                                                    getReport().getMetricRenderingContext()));

      // The export is built from the same model instance as the table shown on the page.
      provider.addLink("export_by_users", 
                       getExportLink(registerResource(new ExportResource(getReport(), 
                                                                         _section_id+_server.getName(), 
                                                                         table_model_by_users))));
    }
    
    if(provider.getBoolean("analyze_by_time"))
    {
      provider.addLink("chart_by_time", 
                       getChartTag(registerResource(
                                                    new ChartResource(getReport(), 
                                                                      _section_id+_server.getName(),
                                                                      _chart))));

      // Built from the result of the whole load test, which is why the analysis is kept as a
      // field.
      CustomMultipleMetricSetTabularModel table_model 
        = getTableModelByTime(_analysis.getResult(), _server, _table_metrics);
      
      // Only the table shown on the page is wrapped in AbbreviatedTabularDataProvider. The export
      // below receives the unwrapped model.
      provider.addTable("table_by_time",
                        new TabularDataListProvider(
                                                    new AbbreviatedTabularDataProvider(table_model),
                                                    getReport().getMetricRenderingContext()));
      
      provider.addLink("export_by_time", 
                       getExportLink(registerResource(new ExportResource(getReport(), 
                                                                         _section_id+_server.getName(), 
                                                                         table_model))));
    }
  }
}
