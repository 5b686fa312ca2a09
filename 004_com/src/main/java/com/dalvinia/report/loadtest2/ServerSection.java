/*
 * Builds the report section for one monitored server as a fixed, ordered list of child sections,
 * one per metric group: summary, processor, memory, disk, bandwidth, connections, network errors,
 * .NET CLR, ASP.NET and IIS groups, ending with three IIS cache groups. For most groups the code
 * first asks the server whether it has any of the group's metrics. If it does, it adds a
 * ServerMetricGroupSection carrying two charts from WpiChartFactory; if not, it adds a
 * SimpleSection holding the localized no-metrics text under the same abbreviation, so every group
 * keeps its slot either way. Three private addSection overloads share that pattern for generic
 * metric charts and differ only in how the chart axis is labelled. The stored server supplies the
 * name used by the title, heading and description getters.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.builder.SimpleSection;

public class ServerSection extends CompoundSection
{
    /**
     * Read only by the title, heading and description getters; the constructor itself works from
     * its server parameter.
     */
    private ServerAnalysisFacade _server;
    
    /**
     * Section id handed to CompoundSection; the abbreviations of all child sections begin with the
     * same "server-" text.
     */
    public static final String REPORT_ID = "server";
    
    /**
     * Every child receives this section as its parent together with the same analysis and server,
     * and every chart is built from analysis.getResult() for that server.
     */
    public ServerSection(ReportSection parent, LoadtestAnalysisFacade analysis, ServerAnalysisFacade server) 
    {
        super(parent, REPORT_ID);
        _server = server;
        //--------------------- CREATE NEW CHART
        addSection(new ServerMetricGroupSection(this, analysis, server, 
                       WpiChartFactory.createServerSummaryChartAdvanced(analysis.getResult(), server, true, true, false, false),
                       WpiChartFactory.createServerSummaryChartAdvanced(analysis.getResult(), server, true, true, false, true),
                       TextFactory.getText("Summary"), 
                       TextFactory.getText("Summary") + ": " + server.getName(), 
                       "server-summary-", 
                       PredefinedMetricDefinition.SERVER_SUMMARY_METRICS)); 
        // Processor and memory use the generic overload. Unlike the summary group above, which is
        // added with no hasAnyMetric check, each of these falls back to a no-metrics SimpleSection
        // when the server reports none of the group's metrics.
        addSection(analysis, server, PredefinedMetricDefinition.SERVER_PROCESSOR_METRICS, "server-processor-", TextFactory.getText("Processor"));
        addSection(analysis, server, PredefinedMetricDefinition.SERVER_MEMORY_METRICS, "server-memory-", TextFactory.getText("Memory"));
        // Disk, bandwidth, network errors and garbage collection each have a dedicated chart
        // builder in WpiChartFactory, so they repeat the has-metrics check inline instead of using
        // the generic overloads. In each case the two charts differ only in the last boolean flag.
        if (server.hasAnyMetric(PredefinedMetricDefinition.SERVER_DISK_METRICS)) {
            //--------------------- CREATE NEW CHARTS
            addSection(new ServerMetricGroupSection(this, analysis, server, 
                           WpiChartFactory.createServerDiskChart(analysis.getResult(), server, true, true, false, false),
                           WpiChartFactory.createServerDiskChart(analysis.getResult(), server, true, true, false, true),
                           TextFactory.getText("Disk"), 
                           TextFactory.getText("Disk_Utilization") + ": " + server.getName(), 
                           "server-disk-", PredefinedMetricDefinition.SERVER_DISK_METRICS));
        }
        else {
            // Uses the same abbreviation as the chart branch, so the disk slot is identified the
            // same way whether or not data exists. Here the second text is the bare
            // Disk_Utilization label, without the server name that the chart branch appends.
            addSection(new SimpleSection(this, "server-disk-", TextFactory.getText("Disk"), 
                               TextFactory.getText("Disk_Utilization"), 
                               TextFactory.getText("ServerSection.no_metrics")));
        }
        if (server.hasAnyMetric(PredefinedMetricDefinition.SERVER_BANDWIDTH_METRICS)) {
            //--------------------- CREATE NEW CHARTS
            addSection(new ServerMetricGroupSection(this, analysis, server, 
                           WpiChartFactory.createServerNetworkTrafficChart(analysis.getResult(), server, true, true, false, false),
                           WpiChartFactory.createServerNetworkTrafficChart(analysis.getResult(), server, true, true, false, true),
                           TextFactory.getText("Bandwidth"), 
                           TextFactory.getText("Network_Bandwidth") + ": " + server.getName(), 
                           "server-netband-", PredefinedMetricDefinition.SERVER_BANDWIDTH_METRICS));
        }
        else {
            addSection(new SimpleSection(this, "server-netband-", TextFactory.getText("Bandwidth"), TextFactory.getText("Network_Bandwidth"), TextFactory.getText("ServerSection.no_metrics")));
        }
        addSection(analysis, server, PredefinedMetricDefinition.SERVER_CONNECTION_METRICS, "server-netconn-", TextFactory.getText("Connections"));
        if (server.hasAnyMetric(PredefinedMetricDefinition.SERVER_NETWORK_ERROR_METRICS)) {
            //--------------------- CREATE NEW CHARTS
            addSection(new ServerMetricGroupSection(this, analysis, server, 
                           WpiChartFactory.createServerNetworkErrorChart(analysis.getResult(), server, true, true, false, false),
                           WpiChartFactory.createServerNetworkErrorChart(analysis.getResult(), server, true, true, false, true),
                           TextFactory.getText("Errors"), 
                           TextFactory.getText("Network_Errors") + ": " + server.getName(), 
                           "server-neterr-", PredefinedMetricDefinition.SERVER_NETWORK_ERROR_METRICS));
        }
        else {
            addSection(new SimpleSection(this, "server-neterr-", TextFactory.getText("Errors"), TextFactory.getText("Network_Errors"), TextFactory.getText("ServerSection.no_metrics")));
        }
        // From here on every group goes through a private overload, which performs the has-metrics
        // check itself.
        addSection(analysis, server, PredefinedMetricDefinition.CLR_MEMORY_USAGE_METRICS, "server-clrmem-", TextFactory.getText(".NET_CLR_Memory_Usage"));
        if (server.hasAnyMetric(PredefinedMetricDefinition.CLR_MEMORY_GC_METRICS)) {
            //--------------------- CREATE NEW CHART
            addSection(new ServerMetricGroupSection(this, analysis, server, 
                           WpiChartFactory.createDotNetGarbageCollectionChart(analysis.getResult(), server, true, true, false, false),
                           WpiChartFactory.createDotNetGarbageCollectionChart(analysis.getResult(), server, true, true, false, true),
                           TextFactory.getText(".NET_CLR_Garbage_Collection"), 
                           TextFactory.getText(".NET_CLR_Garbage_Collection") + ": " + server.getName(), 
                           "server-clrgc-", PredefinedMetricDefinition.CLR_MEMORY_GC_METRICS));
        }
        else {
            addSection(new SimpleSection(this, "server-clrgc-", TextFactory.getText(".NET_CLR_Garbage_Collection"), TextFactory.getText(".NET_CLR_Garbage_Collection"), TextFactory.getText("ServerSection.no_metrics")));
        }
        addSection(analysis, server, PredefinedMetricDefinition.CLR_ERROR_METRICS, "server-clrerrors-", TextFactory.getText(".NET_CLR_Errors"));
        addSection(analysis, server, PredefinedMetricDefinition.CLR_LOCK_METRICS, "server-clrlocks-", TextFactory.getText(".NET_CLR_Locks"));
        // Thread counts get an explicit axis label through the six-argument overload; failed
        // ASP.NET application requests further down are handled the same way.
        addSection(analysis, server, PredefinedMetricDefinition.CLR_THREAD_METRICS, "server-clrthreads-", TextFactory.getText(".NET_CLR_Threads"), TextFactory.getText("Thread_Count"));
        addSection(analysis, server, PredefinedMetricDefinition.CLR_LOADING_METRICS, "server-clrloading-", TextFactory.getText(".NET_CLR_Loading"));
        addSection(analysis, server, PredefinedMetricDefinition.ASP_REQ_METRICS, "server-aspreqexe-", TextFactory.getText("ASP.NET_Request_Execution"));
        addSection(analysis, server, PredefinedMetricDefinition.ASP_QUEUE_METRICS, "server-aspqueue-", TextFactory.getText("ASP.NET_Request_Queue"));
        addSection(analysis, server, PredefinedMetricDefinition.ASP_CACHE_METRICS, "server-aspcache-", TextFactory.getText("ASP.NET_Cache"));
        addSection(analysis, server, PredefinedMetricDefinition.ASP_ERROR_METRICS, "server-asperr-", TextFactory.getText("ASP.NET_Errors"));
        addSection(analysis, server, PredefinedMetricDefinition.ASP_APP_REQ_METRICS, "server-aspappreq-", TextFactory.getText("ASP.NET_Application_Requests"));
        addSection(analysis, server, PredefinedMetricDefinition.ASP_APP_REQ_FAIL_METRICS, "server-aspappreqfail-", TextFactory.getText("ASP.NET_Application_Request_Failures"), TextFactory.getText("Failed_Requests"));
        addSection(analysis, server, PredefinedMetricDefinition.ASP_APP_ERROR_METRICS, "server-aspapperr-", TextFactory.getText("ASP.NET_Application_Errors"));
        addSection(analysis, server, PredefinedMetricDefinition.ASP_SESSION_METRICS, "server-aspappsess-", TextFactory.getText("ASP.NET_Sessions"));
        addSection(analysis, server, PredefinedMetricDefinition.ASP_APPLICATION_METRICS, "server-aspapps-", TextFactory.getText("ASP.NET_Applications"));
        addSection(analysis, server, PredefinedMetricDefinition.IIS_SUMMARY_METRICS, "server-iissum-", TextFactory.getText("IIS_Summary"));
        addSection(analysis, server, PredefinedMetricDefinition.IIS_PROCESSOR_METRICS, "server-iisproc-", TextFactory.getText("IIS_Processor"));
        addSection(analysis, server, PredefinedMetricDefinition.IIS_CONNECTION_METRICS, "server-iisconn-", TextFactory.getText("IIS_Connections"));
        addSection(analysis, server, PredefinedMetricDefinition.IIS_REQUEST_METRICS, "server-iisreq-", TextFactory.getText("IIS_Requests"));
        addSection(analysis, server, PredefinedMetricDefinition.IIS_MEMORY_METRICS, "server-iismem-", TextFactory.getText("IIS_Memory"));
        // The IIS cache groups use the shared-axis overload. Hit percentage and entry count are
        // the primary metrics, and hit and miss counts are passed as shared-axis metrics with the
        // Cache_Hits_/_Misses label, so the resulting section lists all four.
        addSection(analysis, server, new MetricDefinition[] {
                                            PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_HITS_PERCENT,
                                            PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_ENTRIES}, 
                                     "server-iisfilecache-", TextFactory.getText("IIS_File_Cache"),
                                     new MetricDefinition[] {
                                            PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_HITS, 
                                            PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_MISSES}, 
                                     TextFactory.getText("Cache_Hits_/_Misses"));
        addSection(analysis, server, new MetricDefinition[] {
                                            PredefinedMetricDefinition.WEBSERVER_URI_CACHE_HITS_PERCENT, 
                                            PredefinedMetricDefinition.WEBSERVER_URI_CACHE_ENTRIES}, 
                                     "server-iisuricache-", TextFactory.getText("IIS_URI_Cache"),
                                     new MetricDefinition[] {
                                            PredefinedMetricDefinition.WEBSERVER_URI_CACHE_HITS, 
                                            PredefinedMetricDefinition.WEBSERVER_URI_CACHE_MISSES}, 
                                     TextFactory.getText("Cache_Hits_/_Misses"));
        addSection(analysis, server, new MetricDefinition[] {
                                            PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_HITS_PERCENT, 
                                            PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_ENTRIES}, 
                                     "server-iiskeruricache-", TextFactory.getText("IIS_Kernel_URI_Cache"),
                                     new MetricDefinition[] {
                                            PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_HITS, 
                                            PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_MISSES}, 
                                     TextFactory.getText("Cache_Hits_/_Misses"));
    }
    
    /**
     * Adds a group charted by createServerMetricsChart over metric_defs, or a no-metrics
     * SimpleSection. The title is passed both as is and with ": " plus the server name appended;
     * for example, "Memory" on server web01 gives "Memory: web01".
     */
    private void addSection(LoadtestAnalysisFacade analysis, ServerAnalysisFacade server, MetricDefinition[] metric_defs, String abbreviation, String title) 
    {
        if (server.hasAnyMetric(metric_defs)) { 
            //--------------------- CREATE NEW CHART
            addSection(new ServerMetricGroupSection(this, analysis, server, 
                                  WpiChartFactory.createServerMetricsChart(analysis.getResult(), server, true, true, false, false, metric_defs),
                                  WpiChartFactory.createServerMetricsChart(analysis.getResult(), server, true, true, false, true, metric_defs),
                                  title, 
                                  title + ": " + server.getName(), 
                                  abbreviation, 
                                  metric_defs));
        }
        else {
            // The title is passed twice here, whereas the dedicated groups in the constructor pass
            // a different second label such as Disk_Utilization.
            addSection(new SimpleSection(this, abbreviation, title, title, TextFactory.getText("ServerSection.no_metrics")));
        }
    }

    /**
     * Same as the five-argument overload, except that both charts get an extra true flag and
     * axis_label passed through to createServerMetricsChart. The no-metrics branch does not use
     * axis_label.
     */
    private void addSection(LoadtestAnalysisFacade analysis, ServerAnalysisFacade server, MetricDefinition[] metric_defs, String abbreviation, String title, String axis_label) 
    {
        if (server.hasAnyMetric(metric_defs)) { 
            //--------------------- CREATE NEW CHART
            addSection(new ServerMetricGroupSection(this, analysis, server, 
                                  WpiChartFactory.createServerMetricsChart(analysis.getResult(), server, true, true, false, false, metric_defs, true, axis_label), 
                                  WpiChartFactory.createServerMetricsChart(analysis.getResult(), server, true, true, false, true, metric_defs, true, axis_label), 
                                  title, 
                                  title + ": " + server.getName(), 
                                  abbreviation, 
                                  metric_defs));
        }
        else {
            addSection(new SimpleSection(this, abbreviation, title, title, TextFactory.getText("ServerSection.no_metrics")));
        }
    }

    /**
     * Variant for groups with a second set of metrics. Only metric_defs decides whether charts are
     * built, so a server that records only shared_axis_metric_defs still gets the no-metrics
     * section. The charts receive the two arrays separately, while the group section receives
     * their concatenation.
     */
    private void addSection(LoadtestAnalysisFacade analysis, ServerAnalysisFacade server, MetricDefinition[] metric_defs, String abbreviation, String title, MetricDefinition[] shared_axis_metric_defs, String shared_axis_label) 
    {
        // The concatenation sits inside this branch, so it is skipped whenever no primary metric
        // is present.
        if (server.hasAnyMetric(metric_defs)) {
            // When shared_axis_metric_defs is null, the primary array itself is passed to both the
            // charts and the section.
            MetricDefinition[] all_metric_defs = metric_defs;
            if (shared_axis_metric_defs != null) {
                // Concatenates primary first, then shared. For the file cache, 2 + 2 gives a
                // 4-element array holding hits percent, entries, hits and misses, in that order.
                all_metric_defs = new MetricDefinition[metric_defs.length + shared_axis_metric_defs.length];
                System.arraycopy(metric_defs, 0, all_metric_defs, 0, metric_defs.length);
                System.arraycopy(shared_axis_metric_defs, 0, all_metric_defs, metric_defs.length, shared_axis_metric_defs.length);
            }
            addSection(new ServerMetricGroupSection(this, analysis, server, 
                                  WpiChartFactory.createServerMetricsChart(analysis.getResult(), server, true, true, false, false, 
                                                                           metric_defs, true, shared_axis_label, shared_axis_metric_defs), 
                                  WpiChartFactory.createServerMetricsChart(analysis.getResult(), server, true, true, false, true, 
                                                                           metric_defs, true, shared_axis_label, shared_axis_metric_defs), 
                                  title, 
                                  title + ": " + server.getName(), 
                                  abbreviation, 
                                  all_metric_defs));
        }
        else {
            addSection(new SimpleSection(this, abbreviation, title, title, TextFactory.getText("ServerSection.no_metrics")));
        }
    }
    
    /**
     * Example: a server named web01 gives the localized "Server" text followed by ": web01".
     */
    @Override
    public String getTitle()
    {
        return TextFactory.getText("Server") + ": " + _server.getName();
    }
    

    /**
     * Uses the Server_Analysis text key instead of Server, with the same ": " plus server-name
     * suffix.
     */
    @Override
    public String getHeading()
    {
        return TextFactory.getText("Server_Analysis") + ": " + _server.getName();
    }
    
    /**
     * The server name is the single format argument to the ServerSection.description text.
     */
    @Override
    public String getDescription()
    {
        return TextFactory.getText("ServerSection.description", new Object[] {_server.getName()});
    }
        
    /**
     * Renders with the generic SimpleSection.html template rather than a server-specific one.
     */
    @Override
    protected String getTemplateName() 
    {
        return "SimpleSection.html";
    }
    
    /**
     * Opens expanded by default, whereas SlowestPagesDetailSection returns false.
     */
    @Override
    public boolean isExpandedByDefault()
    {
        return true;
    }

}
