/*
 * Builds the report section for one server as a fixed, ordered list of child sections, one per
 * metric group. The groups cover the summary, processor, memory, disk, bandwidth, connections and
 * network errors, then .NET CLR, ASP.NET and IIS counters. A group with data becomes a
 * ServerMetricGroupSection carrying two charts from WpiChartFactory that differ only in their last
 * boolean flag. A group with no data becomes a SimpleSection showing a no-metrics message. Four
 * groups with dedicated chart factories are wired inline in the constructor, and most others go
 * through one of three private addSection overloads. ServersSection creates one of these sections
 * per server.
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

/**
 * Report section that contains analysis of a single server.
 */
public class ServerSection extends CompoundSection
{
    /**
     * The server is kept so the title, heading and description can include its name.
     */
    private ServerAnalysisFacade _server;
    /**
     * Every server section is created with this same id string. The server's name only appears in
     * the title, heading and description.
     */
    public static final String REPORT_ID = "server";

    /**
     * Creates a new server section.
     * @param parent the parent section
     * @param analysis the load test analysis
     * @param server the server to analyze
     */
    public ServerSection(ReportSection parent, LoadtestAnalysisFacade analysis,
            ServerAnalysisFacade server)
    {
        // The parent and id must be passed to the superclass before any child sections are added
        // to it.
        super(parent, REPORT_ID);
        _server = server;

        // The summary group is added without a hasAnyMetric check, so it always becomes a chart
        // section, even when the server has no summary metrics.
        addSection(new ServerMetricGroupSection(this, analysis, server,
                            WpiChartFactory.createServerSummaryChartAdvanced(analysis.getResult(), server, true, true, false, false),
                            WpiChartFactory.createServerSummaryChartAdvanced(analysis.getResult(), server, true, true, false, true),
                            TextFactory.getText("Summary"),
                            TextFactory.getText("Summary") + ": " + server.getName(),
                            "server-summary-",
                            PredefinedMetricDefinition.SERVER_SUMMARY_METRICS));

        // The groups that follow use the addSection overloads, which fall back to a no-metrics
        // section when the server lacks every metric in the group.
        addSection(analysis, server,
                   PredefinedMetricDefinition.SERVER_PROCESSOR_METRICS,
                   "server-processor-", TextFactory.getText("Processor"));

        addSection(analysis, server,
                   PredefinedMetricDefinition.SERVER_MEMORY_METRICS,
                   "server-memory-", TextFactory.getText("Memory"));

        // Disk, bandwidth, network errors and CLR garbage collection use their own chart factory
        // methods, so their data check and fallback are written out here rather than going through
        // the overloads.
        if (server.hasAnyMetric(PredefinedMetricDefinition.SERVER_DISK_METRICS))
        {
            // The chart heading uses the Disk_Utilization text plus the server name, while the
            // child's short title stays Disk.
            addSection(new ServerMetricGroupSection(this, analysis, server,
                            WpiChartFactory.createServerDiskChart(analysis.getResult(), server, true, true, false, false),
                            WpiChartFactory.createServerDiskChart(analysis.getResult(), server, true, true, false, true),
                            TextFactory.getText("Disk"),
                            TextFactory.getText("Disk_Utilization") + ": " + server.getName(),
                            "server-disk-",
                            PredefinedMetricDefinition.SERVER_DISK_METRICS));
        }
        else
        {
            // This fallback passes two different texts (Disk and Disk_Utilization), unlike the
            // overloads, which pass the title twice. The no-data subtitle does not include the
            // server name.
            addSection(new SimpleSection(this, "server-disk-",
                            TextFactory.getText("Disk"),
                            TextFactory.getText("Disk_Utilization"),
                            TextFactory.getText("ServerSection.no_metrics")));
        }

        // The flow is the same as for disk: chart sections when any bandwidth metric exists, and a
        // placeholder under the same "server-netband-" abbreviation otherwise.
        if (server.hasAnyMetric(PredefinedMetricDefinition.SERVER_BANDWIDTH_METRICS))
        {
            addSection(new ServerMetricGroupSection(this, analysis, server,
                            WpiChartFactory.createServerNetworkTrafficChart(analysis.getResult(), server, true, true, false, false),
                            WpiChartFactory.createServerNetworkTrafficChart(analysis.getResult(), server, true, true, false, true),
                            TextFactory.getText("Bandwidth"),
                            TextFactory.getText("Network_Bandwidth") + ": " + server.getName(),
                            "server-netband-",
                            PredefinedMetricDefinition.SERVER_BANDWIDTH_METRICS));
        }
        else
        {
            addSection(new SimpleSection(this, "server-netband-",
                            TextFactory.getText("Bandwidth"),
                            TextFactory.getText("Network_Bandwidth"),
                            TextFactory.getText("ServerSection.no_metrics")));
        }

        // The order of these calls is the order the child sections appear in.
        addSection(analysis, server,
                   PredefinedMetricDefinition.SERVER_CONNECTION_METRICS,
                   "server-netconn-", TextFactory.getText("Connections"));

        if (server.hasAnyMetric(PredefinedMetricDefinition.SERVER_NETWORK_ERROR_METRICS))
        {
            addSection(new ServerMetricGroupSection(this, analysis, server,
                            WpiChartFactory.createServerNetworkErrorChart(analysis.getResult(), server, true, true, false, false),
                            WpiChartFactory.createServerNetworkErrorChart(analysis.getResult(), server, true, true, false, true),
                            TextFactory.getText("Errors"),
                            TextFactory.getText("Network_Errors") + ": " + server.getName(),
                            "server-neterr-",
                            PredefinedMetricDefinition.SERVER_NETWORK_ERROR_METRICS));
        }
        else
        {
            addSection(new SimpleSection(this, "server-neterr-",
                            TextFactory.getText("Errors"),
                            TextFactory.getText("Network_Errors"),
                            TextFactory.getText("ServerSection.no_metrics")));
        }

        addSection(analysis, server,
                   PredefinedMetricDefinition.CLR_MEMORY_USAGE_METRICS,
                   "server-clrmem-", TextFactory.getText(".NET_CLR_Memory_Usage"));

        // The garbage collection group has a dedicated chart factory, so its data check is written
        // out here as well.
        if (server.hasAnyMetric(PredefinedMetricDefinition.CLR_MEMORY_GC_METRICS))
        {
            addSection(new ServerMetricGroupSection(this, analysis, server,
                            WpiChartFactory.createDotNetGarbageCollectionChart(analysis.getResult(), server, true, true, false, false),
                            WpiChartFactory.createDotNetGarbageCollectionChart(analysis.getResult(), server, true, true, false, true),
                            TextFactory.getText(".NET_CLR_Garbage_Collection"),
                            TextFactory.getText(".NET_CLR_Garbage_Collection") + ": " + server.getName(),
                            "server-clrgc-",
                            PredefinedMetricDefinition.CLR_MEMORY_GC_METRICS));
        }
        else
        {
            addSection(new SimpleSection(this, "server-clrgc-",
                            TextFactory.getText(".NET_CLR_Garbage_Collection"),
                            TextFactory.getText(".NET_CLR_Garbage_Collection"),
                            TextFactory.getText("ServerSection.no_metrics")));
        }

        addSection(analysis, server,
                   PredefinedMetricDefinition.CLR_ERROR_METRICS,
                   "server-clrerrors-", TextFactory.getText(".NET_CLR_Errors"));

        addSection(analysis, server,
                   PredefinedMetricDefinition.CLR_LOCK_METRICS,
                   "server-clrlocks-", TextFactory.getText(".NET_CLR_Locks"));

        // The extra string goes to the overload that passes an axis label to the chart factory.
        addSection(analysis, server,
                   PredefinedMetricDefinition.CLR_THREAD_METRICS,
                   "server-clrthreads-", TextFactory.getText(".NET_CLR_Threads"),
                   TextFactory.getText("Thread_Count"));

        addSection(analysis, server,
                   PredefinedMetricDefinition.CLR_LOADING_METRICS,
                   "server-clrloading-", TextFactory.getText(".NET_CLR_Loading"));

        addSection(analysis, server,
                   PredefinedMetricDefinition.ASP_REQ_METRICS,
                   "server-aspreqexe-", TextFactory.getText("ASP.NET_Request_Execution"));

        addSection(analysis, server,
                   PredefinedMetricDefinition.ASP_QUEUE_METRICS,
                   "server-aspqueue-", TextFactory.getText("ASP.NET_Request_Queue"));

        addSection(analysis, server,
                   PredefinedMetricDefinition.ASP_CACHE_METRICS,
                   "server-aspcache-", TextFactory.getText("ASP.NET_Cache"));

        addSection(analysis, server,
                   PredefinedMetricDefinition.ASP_ERROR_METRICS,
                   "server-asperr-", TextFactory.getText("ASP.NET_Errors"));

        addSection(analysis, server,
                   PredefinedMetricDefinition.ASP_APP_REQ_METRICS,
                   "server-aspappreq-", TextFactory.getText("ASP.NET_Application_Requests"));

        // This group also takes an extra axis label, so it uses the axis-label overload.
        addSection(analysis, server,
                   PredefinedMetricDefinition.ASP_APP_REQ_FAIL_METRICS,
                   "server-aspappreqfail-", TextFactory.getText("ASP.NET_Application_Request_Failures"),
                   TextFactory.getText("Failed_Requests"));

        addSection(analysis, server,
                   PredefinedMetricDefinition.ASP_APP_ERROR_METRICS,
                   "server-aspapperr-", TextFactory.getText("ASP.NET_Application_Errors"));

        addSection(analysis, server,
                   PredefinedMetricDefinition.ASP_SESSION_METRICS,
                   "server-aspappsess-", TextFactory.getText("ASP.NET_Sessions"));

        addSection(analysis, server,
                   PredefinedMetricDefinition.ASP_APPLICATION_METRICS,
                   "server-aspapps-", TextFactory.getText("ASP.NET_Applications"));

        addSection(analysis, server,
                   PredefinedMetricDefinition.IIS_SUMMARY_METRICS,
                   "server-iissum-", TextFactory.getText("IIS_Summary"));

        addSection(analysis, server,
                   PredefinedMetricDefinition.IIS_PROCESSOR_METRICS,
                   "server-iisproc-", TextFactory.getText("IIS_Processor"));

        addSection(analysis, server,
                   PredefinedMetricDefinition.IIS_CONNECTION_METRICS,
                   "server-iisconn-", TextFactory.getText("IIS_Connections"));

        addSection(analysis, server,
                   PredefinedMetricDefinition.IIS_REQUEST_METRICS,
                   "server-iisreq-", TextFactory.getText("IIS_Requests"));

        addSection(analysis, server,
                   PredefinedMetricDefinition.IIS_MEMORY_METRICS,
                   "server-iismem-", TextFactory.getText("IIS_Memory"));

        // The first array decides whether the section appears and is charted normally. The second
        // array is plotted on a shared axis with its own label, and both arrays end up in the
        // section's metric list.
        addSection(analysis, server, new MetricDefinition[]
                    {
                        PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_HITS_PERCENT,
                        PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_ENTRIES
                    },
                    "server-iisfilecache-", TextFactory.getText("IIS_File_Cache"),
                    new MetricDefinition[]
                    {
                        PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_HITS,
                        PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_MISSES
                    },
                    TextFactory.getText("Cache_Hits_/_Misses"));

        // The arrangement is the same as for the file cache: hit percent and entry count first,
        // with hits and misses on the shared axis.
        addSection(analysis, server, new MetricDefinition[]
                    {
                        PredefinedMetricDefinition.WEBSERVER_URI_CACHE_HITS_PERCENT,
                        PredefinedMetricDefinition.WEBSERVER_URI_CACHE_ENTRIES
                    },
                    "server-iisuricache-", TextFactory.getText("IIS_URI_Cache"),
                    new MetricDefinition[]
                    {
                        PredefinedMetricDefinition.WEBSERVER_URI_CACHE_HITS,
                        PredefinedMetricDefinition.WEBSERVER_URI_CACHE_MISSES
                    },
                    TextFactory.getText("Cache_Hits_/_Misses"));

        // The kernel cache follows the same layout, using its own metrics and abbreviation.
        addSection(analysis, server, new MetricDefinition[]
                    {
                        PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_HITS_PERCENT,
                        PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_ENTRIES
                    },
                    "server-iiskeruricache-", TextFactory.getText("IIS_Kernel_URI_Cache"),
                    new MetricDefinition[]
                    {
                        PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_HITS,
                        PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_MISSES
                    },
                    TextFactory.getText("Cache_Hits_/_Misses"));
    }

    /**
     * Adds a server metric group section to this section. If no metric data is present for the
     * metric list, a SimpleSection is added, which displays a no data message.
     *
     * @param analysis the load test analysis
     * @param server the server to analyze
     * @param metric_defs the list of metrics for the section
     * @param abbreviation the section abbreviation
     * @param title the section title
     */
    private void addSection(LoadtestAnalysisFacade analysis, ServerAnalysisFacade server,
           MetricDefinition metric_defs[], String abbreviation, String title)
    {
        // The section is added when the server has at least one metric from the list. Otherwise
        // the section id and title are kept, but a no-metrics text replaces the charts.
        if (server.hasAnyMetric(metric_defs))
        {
            // Both charts are built from the same metrics. The only difference is the last boolean
            // passed to the factory.
            addSection(new ServerMetricGroupSection(this, analysis, server,
                            WpiChartFactory.createServerMetricsChart(analysis.getResult(), server, true, true, false, false, metric_defs),
                            WpiChartFactory.createServerMetricsChart(analysis.getResult(), server, true, true, false, true, metric_defs),
                            title,
                            title + ": " + server.getName(),
                            abbreviation,
                            metric_defs));
        }
        else
        {
            // The title is passed both as the title and as the heading, so the placeholder shows
            // the group name without the server name.
            addSection(new SimpleSection(this, abbreviation, title, title,
                            TextFactory.getText("ServerSection.no_metrics")));
        }
    }

    /**
     * Adds a server metric group section to this section. If no metric data is present for the
     * metric list, a SimpleSection is added, which displays a no data message.
     *
     * @param analysis the load test analysis
     * @param server the server to analyze
     * @param metric_defs the list of metrics for the section
     * @param abbreviation the section abbreviation
     * @param title the section title
     * @param axis_label the chart axis label
     */
    private void addSection(LoadtestAnalysisFacade analysis, ServerAnalysisFacade server,
           MetricDefinition metric_defs[], String abbreviation, String title, String axis_label)
    {
        if (server.hasAnyMetric(metric_defs))
        {
            // The two extra factory arguments, true and axis_label, are the only difference from
            // the plain overload.
            addSection(new ServerMetricGroupSection(this, analysis, server,
                            WpiChartFactory.createServerMetricsChart(analysis.getResult(), server, true, true, false, false, metric_defs, true, axis_label),
                            WpiChartFactory.createServerMetricsChart(analysis.getResult(), server, true, true, false, true, metric_defs, true, axis_label),
                            title,
                            title + ": " + server.getName(),
                            abbreviation,
                            metric_defs));
        }
        else
        {
            addSection(new SimpleSection(this, abbreviation, title, title,
                            TextFactory.getText("ServerSection.no_metrics")));
        }
    }

    /**
     * Adds a server metric group section to this section. If no metric data is present for the
     * metric list, a SimpleSection is added, which displays a no data message.
     *
     * @param analysis the load test analysis
     * @param server the server to analyze
     * @param metric_defs the list of metrics for the section
     * @param abbreviation the section abbreviation
     * @param title the section title
     * @param shared_axis_metric_defs metrics that are charted on the shared axis
     * @param shared_axis_label the label for the shared axis
     */
    private void addSection(LoadtestAnalysisFacade analysis, ServerAnalysisFacade server,
           MetricDefinition metric_defs[], String abbreviation, String title,
           MetricDefinition shared_axis_metric_defs[], String shared_axis_label)
    {
        // Only the main metrics are checked. A server that has only the shared-axis metrics gets
        // the no-metrics placeholder.
        if (server.hasAnyMetric(metric_defs))
        {
            // When no shared-axis list is given, the section uses the main array itself.
            MetricDefinition all_metric_defs[] = metric_defs;

            if (shared_axis_metric_defs != null)
            {
                // The merged array holds the main metrics first, then the shared-axis ones. For
                // example, two plus two definitions give four entries, with the main metrics at
                // indexes 0 and 1 and the shared ones at 2 and 3.
                all_metric_defs = new MetricDefinition[metric_defs.length + shared_axis_metric_defs.length];
                System.arraycopy(metric_defs, 0, all_metric_defs, 0, metric_defs.length);
                System.arraycopy(shared_axis_metric_defs, 0, all_metric_defs, metric_defs.length, shared_axis_metric_defs.length);
            }

            // The charts receive the two lists separately so they can be placed on different axes.
            // The section itself receives the merged list.
            addSection(new ServerMetricGroupSection(this, analysis, server,
                            WpiChartFactory.createServerMetricsChart(analysis.getResult(), server, true, true, false, false, metric_defs, true, shared_axis_label, shared_axis_metric_defs),
                            WpiChartFactory.createServerMetricsChart(analysis.getResult(), server, true, true, false, true, metric_defs, true, shared_axis_label, shared_axis_metric_defs),
                            title,
                            title + ": " + server.getName(),
                            abbreviation,
                            all_metric_defs));
        }
        else
        {
            // This is the same placeholder as in the other overloads, used when the main metrics
            // are absent.
            addSection(new SimpleSection(this, abbreviation, title, title,
                            TextFactory.getText("ServerSection.no_metrics")));
        }
    }

    @Override
    public String getTitle()
    {
        // The short title is a localized "Server" prefix followed by the server name.
        return TextFactory.getText("Server") + ": " + _server.getName();
    }

    public String getHeading()
    {
        // The heading uses a separate Server_Analysis text, so it differs from the title while
        // naming the same server.
        return TextFactory.getText("Server_Analysis") + ": " + _server.getName();
    }

    public String getDescription()
    {
        // The server name is substituted into the first placeholder of the localized description.
        return TextFactory.getText("ServerSection.description", new Object[] { _server.getName() });
    }

    protected String getTemplateName()
    {
        // The generic template is used, and the child sections carry the content.
        return "SimpleSection.html";
    }

    public boolean isExpandedByDefault()
    {
        return true;
    }
}
