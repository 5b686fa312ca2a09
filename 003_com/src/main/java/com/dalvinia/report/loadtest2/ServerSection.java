/*
 * Builds the report section for one monitored server as a compound of child sections, one per
 * metric group, in a fixed order: summary, processor, memory, disk, bandwidth, connections,
 * network errors, then the .NET CLR, ASP.NET and IIS groups and the three IIS cache groups. For
 * each group except the summary, the server facade is asked whether it holds any of the group's
 * metrics. If it does, a ServerMetricGroupSection is added with two charts of the same data that
 * differ only in the last boolean flag passed to WpiChartFactory. If it does not, a SimpleSection
 * is added that shows the localized no-metrics text under the same id. The server facade is kept
 * so the title, heading and description can name the server.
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
	 * Only read by getTitle, getHeading and getDescription; the constructor works from its own
	 * parameter.
	 */
	private ServerAnalysisFacade _server;
	/**
	 * Passed to the superclass as this section's id; every server section gets the same value, and
	 * only the children's id prefixes tell groups apart.
	 */
	public static final String REPORT_ID = "server";

	public ServerSection(ReportSection parent, LoadtestAnalysisFacade analysis, ServerAnalysisFacade server)
	{
		super(parent, REPORT_ID);
		_server = server;
		
		// The summary group is added without a hasAnyMetric check, so it appears even for a server
		// that reports none of the summary metrics.
		addSection(new ServerMetricGroupSection(this,analysis,server,
				WpiChartFactory.createServerSummaryChartAdvanced(analysis.getResult(),server,true,true,false,false),
				WpiChartFactory.createServerSummaryChartAdvanced(analysis.getResult(),server,true,true,false,true),
			TextFactory.getText("Summary"),TextFactory.getText("Summary") + ": " + server.getName(),
			"server-summary-",
			PredefinedMetricDefinition.SERVER_SUMMARY_METRICS));
		// Processor and memory use the generic five-argument overload, which does the presence
		// check and picks the chart or the placeholder itself.
		addSection(analysis,server,PredefinedMetricDefinition.SERVER_PROCESSOR_METRICS,"server-processor-",
			TextFactory.getText("Processor"));
		addSection(analysis,server,PredefinedMetricDefinition.SERVER_MEMORY_METRICS,"server-memory-",
			TextFactory.getText("Memory"));
		// Disk needs its own chart factory, so the presence check is written out here instead of
		// using an overload; the same pattern repeats for bandwidth, network errors and garbage
		// collection.
		if(server.hasAnyMetric(PredefinedMetricDefinition.SERVER_DISK_METRICS))
		{
			addSection(new ServerMetricGroupSection(this,analysis,server,
				WpiChartFactory.createServerDiskChart(analysis.getResult(),server,true,true,false,false),
				WpiChartFactory.createServerDiskChart(analysis.getResult(),server,true,true,false,true),
				TextFactory.getText("Disk"),
				TextFactory.getText("Disk_Utilization") + ": " + server.getName(),
				"server-disk-",
				PredefinedMetricDefinition.SERVER_DISK_METRICS));
		}
		else
		{
			// The placeholder keeps the same "server-disk-" id as the chart section, so the
			// group's id does not depend on whether metrics exist; its heading has no server name.
			addSection(new SimpleSection(this,"server-disk-",
				TextFactory.getText("Disk"),
				TextFactory.getText("Disk_Utilization"),
				TextFactory.getText("ServerSection.no_metrics")));
		}
		if(server.hasAnyMetric(PredefinedMetricDefinition.SERVER_BANDWIDTH_METRICS))
		{
			addSection(new ServerMetricGroupSection(this,analysis,server,
				WpiChartFactory.createServerNetworkTrafficChart(analysis.getResult(),server,true,true,false,false),
				WpiChartFactory.createServerNetworkTrafficChart(analysis.getResult(),server,true,true,false,true),
				TextFactory.getText("Bandwidth"),
				TextFactory.getText("Network_Bandwidth") + ": "  + server.getName(),
				"server-netband-",PredefinedMetricDefinition.SERVER_BANDWIDTH_METRICS));
		}
		else
		{
			addSection(new SimpleSection(this,"server-netband-",
				TextFactory.getText("Bandwidth"),
				TextFactory.getText("Network_Bandwidth"),
				TextFactory.getText("ServerSection.no_metrics")));
		}
		// Connections go back to the generic chart path.
		addSection(analysis,server,PredefinedMetricDefinition.SERVER_CONNECTION_METRICS,"server-netconn-",
			TextFactory.getText("Connections"));

		if(server.hasAnyMetric(PredefinedMetricDefinition.SERVER_NETWORK_ERROR_METRICS))
		{
			addSection(new ServerMetricGroupSection(this,analysis,server,
				WpiChartFactory.createServerNetworkErrorChart(analysis.getResult(),server,true,true,false,false),
				WpiChartFactory.createServerNetworkErrorChart(analysis.getResult(),server,true,true,false,true),
			TextFactory.getText("Errors"),
			TextFactory.getText("Network_Errors") + ": " + server.getName(),
			"server-neterr-",PredefinedMetricDefinition.SERVER_NETWORK_ERROR_METRICS));
		}
		else
		{
			addSection(new SimpleSection(this,"server-neterr-",
				TextFactory.getText("Errors"),
				TextFactory.getText("Network_Errors"),
				TextFactory.getText("ServerSection.no_metrics")));
		}

		// The .NET CLR groups start here; memory usage uses the generic chart, garbage collection
		// below has its own factory.
		addSection(analysis,server,PredefinedMetricDefinition.CLR_MEMORY_USAGE_METRICS,"server-clrmem-",TextFactory.getText(".NET_CLR_Memory_Usage"));
		
		if(server.hasAnyMetric(PredefinedMetricDefinition.CLR_MEMORY_GC_METRICS))
		{
			addSection(new ServerMetricGroupSection(this,analysis,server,
				WpiChartFactory.createDotNetGarbageCollectionChart(analysis.getResult(),server,true,true,false,false),
				WpiChartFactory.createDotNetGarbageCollectionChart(analysis.getResult(),server,true,true,false,true),
				TextFactory.getText(".NET_CLR_Garbage_Collection"),	
				TextFactory.getText(".NET_CLR_Garbage_Collection") + ": " + server.getName(),
				"server-clrgc-",PredefinedMetricDefinition.CLR_MEMORY_GC_METRICS));
		}
		else
		{
			addSection(new SimpleSection(this,"server-clrgc-",
				TextFactory.getText(".NET_CLR_Garbage_Collection"),
				TextFactory.getText(".NET_CLR_Garbage_Collection"),
				TextFactory.getText("ServerSection.no_metrics")));
		}
		
		addSection(analysis,server,PredefinedMetricDefinition.CLR_ERROR_METRICS,"server-clrerrors-",TextFactory.getText(".NET_CLR_Errors"));
		addSection(analysis,server,PredefinedMetricDefinition.CLR_LOCK_METRICS,"server-clrlocks-",TextFactory.getText(".NET_CLR_Locks"));
		// The six-argument overload passes the extra "Thread_Count" text as the chart's subtitle.
		addSection(analysis,server,PredefinedMetricDefinition.CLR_THREAD_METRICS,"server-clrthreads-",TextFactory.getText(".NET_CLR_Threads"),
			TextFactory.getText("Thread_Count"));
		addSection(analysis,server,PredefinedMetricDefinition.CLR_LOADING_METRICS,"server-clrloading-",TextFactory.getText(".NET_CLR_Loading"));

		// asp.net
		addSection(analysis,server,PredefinedMetricDefinition.ASP_REQ_METRICS,"server-aspreqexe-",
			TextFactory.getText("ASP.NET_Request_Execution"));
		addSection(analysis,server,PredefinedMetricDefinition.ASP_QUEUE_METRICS,"server-aspqueue-",
			TextFactory.getText("ASP.NET_Request_Queue"));
		addSection(analysis,server,PredefinedMetricDefinition.ASP_CACHE_METRICS,"server-aspcache-",
			TextFactory.getText("ASP.NET_Cache"));
		addSection(analysis,server,PredefinedMetricDefinition.ASP_ERROR_METRICS,"server-asperr-",
			TextFactory.getText("ASP.NET_Errors"));
		addSection(analysis,server,PredefinedMetricDefinition.ASP_APP_REQ_METRICS,"server-aspappreq-",
			TextFactory.getText("ASP.NET_Application_Requests"));
		// The "Failed_Requests" text becomes the chart subtitle, not the section title.
		addSection(analysis,server,PredefinedMetricDefinition.ASP_APP_REQ_FAIL_METRICS,"server-aspappreqfail-",
			TextFactory.getText("ASP.NET_Application_Request_Failures"),
			TextFactory.getText("Failed_Requests"));
		addSection(analysis,server,PredefinedMetricDefinition.ASP_APP_ERROR_METRICS,"server-aspapperr-",
			TextFactory.getText("ASP.NET_Application_Errors"));
		addSection(analysis,server,PredefinedMetricDefinition.ASP_SESSION_METRICS,"server-aspappsess-",
			TextFactory.getText("ASP.NET_Sessions"));
		addSection(analysis,server,PredefinedMetricDefinition.ASP_APPLICATION_METRICS,"server-aspapps-",
			TextFactory.getText("ASP.NET_Applications"));

		// IIS
		addSection(analysis,server,PredefinedMetricDefinition.IIS_SUMMARY_METRICS,"server-iissum-",TextFactory.getText("IIS_Summary"));
		addSection(analysis,server,PredefinedMetricDefinition.IIS_PROCESSOR_METRICS,"server-iisproc-",TextFactory.getText("IIS_Processor"));
		addSection(analysis,server,PredefinedMetricDefinition.IIS_CONNECTION_METRICS,"server-iisconn-",TextFactory.getText("IIS_Connections"));
		addSection(analysis,server,PredefinedMetricDefinition.IIS_REQUEST_METRICS,"server-iisreq-",TextFactory.getText("IIS_Requests"));
		addSection(analysis,server,PredefinedMetricDefinition.IIS_MEMORY_METRICS,"server-iismem-",TextFactory.getText("IIS_Memory"));

		// The seven-argument overload charts the hit-percentage and entry metrics as the main set
		// and the hit and miss counts as the second set under a "Cache_Hits_/_Misses" subtitle;
		// only the first array decides whether the chart or the placeholder is shown.
		addSection(analysis,server,new MetricDefinition[]
			{
				PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_HITS_PERCENT,
				PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_ENTRIES
			},"server-iisfilecache-",
			TextFactory.getText("IIS_File_Cache"),
			new MetricDefinition[]
			{
				PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_HITS,
				PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_MISSES
			},
			TextFactory.getText("Cache_Hits_/_Misses")
			);
		addSection(analysis,server,
			new MetricDefinition[]
			{
				PredefinedMetricDefinition.WEBSERVER_URI_CACHE_HITS_PERCENT,
				PredefinedMetricDefinition.WEBSERVER_URI_CACHE_ENTRIES
			}
			,"server-iisuricache-",
			TextFactory.getText("IIS_URI_Cache"),
			new MetricDefinition[]
			{
				PredefinedMetricDefinition.WEBSERVER_URI_CACHE_HITS,
				PredefinedMetricDefinition.WEBSERVER_URI_CACHE_MISSES
			},
			TextFactory.getText("Cache_Hits_/_Misses"));
		addSection(analysis,server,
			new MetricDefinition[]
			{
				PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_HITS_PERCENT,
				PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_ENTRIES
			},"server-iiskeruricache-",
			TextFactory.getText("IIS_Kernel_URI_Cache"),
			new MetricDefinition[]
			{
				PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_HITS,
				PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_MISSES
			},
			TextFactory.getText("Cache_Hits_/_Misses")
		);
	}

	/**
	 * Generic group: if the server has any of the given metrics, adds a chart section built by
	 * createServerMetricsChart for exactly those definitions; otherwise adds a placeholder whose
	 * title and heading are both the plain title, without the server name.
	 */
	private void addSection(LoadtestAnalysisFacade analysis,ServerAnalysisFacade server,
		MetricDefinition definitions[],String id,String title)
	{
		if(server.hasAnyMetric(definitions))
		{
			addSection(new ServerMetricGroupSection(this,analysis,server,
				WpiChartFactory.createServerMetricsChart(analysis.getResult(),server,true,true,false,false,definitions),
				WpiChartFactory.createServerMetricsChart(analysis.getResult(),server,true,true,false,true,definitions),
				title,title + ": " + server.getName(),id,definitions));
		}
		else // no metrics
		{
			addSection(new SimpleSection(this,id,
				title,title,
				TextFactory.getText("ServerSection.no_metrics")));
		}
	}

	/**
	 * Same as the five-argument overload, but the charts are also given a true flag and the
	 * subtitle; the placeholder ignores the subtitle.
	 */
	private void addSection(LoadtestAnalysisFacade analysis,ServerAnalysisFacade server,
		MetricDefinition definitions[],String id,String title,String subTitle)
	{
		if(server.hasAnyMetric(definitions))
		{
			addSection(new ServerMetricGroupSection(this,analysis,server,
				WpiChartFactory.createServerMetricsChart(analysis.getResult(),server,true,true,false,false,
					definitions,true,subTitle),
				WpiChartFactory.createServerMetricsChart(analysis.getResult(),server,true,true,false,true,definitions,true,subTitle),
				title,title + ": " + server.getName(),id,definitions));
		}
		else // no metrics
		{
			addSection(new SimpleSection(this,id,
				title,title,TextFactory.getText("ServerSection.no_metrics")));
		}
	}

	/**
	 * Variant with a second metric set for the chart; the presence check looks only at
	 * definitions, so a server holding only advDefinitions metrics gets the placeholder.
	 */
	private void addSection(LoadtestAnalysisFacade analysis,ServerAnalysisFacade server,
		MetricDefinition definitions[],String id,String title,
		MetricDefinition advDefinitions[], String subTitle)
	{
		if(server.hasAnyMetric(definitions))
		{
			// Without a second set the group section receives the same array it was given; nothing
			// is copied.
			MetricDefinition allDefinitions[]=definitions;
			if(advDefinitions!=null)
			{
				// The group section is given both sets joined, first set first: two main
				// definitions plus two extra ones give a four-entry array whose entries 0 and 1
				// come from definitions and entries 2 and 3 from advDefinitions.
				allDefinitions=new MetricDefinition[definitions.length + advDefinitions.length];
				System.arraycopy(definitions,0,allDefinitions,0,definitions.length);
				System.arraycopy(advDefinitions,0,allDefinitions,definitions.length,advDefinitions.length);
			}
			
			// The charts still receive the two sets separately; only the group section gets the
			// joined array.
			addSection(new ServerMetricGroupSection(this,analysis,server,
				WpiChartFactory.createServerMetricsChart(analysis.getResult(),server,true,true,false,false,
					definitions,true,subTitle,advDefinitions),
				WpiChartFactory.createServerMetricsChart(analysis.getResult(),server,true,true,false,true,
					definitions,true,subTitle,advDefinitions),
				title,title + ": " + server.getName(),id,allDefinitions));
		}
		else // no metrics
		{
			addSection(new SimpleSection(this,id,
				title,title,
				TextFactory.getText("ServerSection.no_metrics")));
		}
	}
	/**
	 * The title and heading both end with the server name, so sibling server sections can be told
	 * apart in the report.
	 */
	public String getTitle()
	{
		return TextFactory.getText("Server") + ": " + _server.getName();
	}

	public String getHeading()
	{
		return TextFactory.getText("Server_Analysis") + ": " + _server.getName();
	}

	public String getDescription()
	{
		// The server name is passed as an argument to the localized description text rather than
		// appended to it.
		return TextFactory.getText("ServerSection.description",_server.getName());
	}

	protected String getTemplateName()
	{
		return "SimpleSection.html";
	}

	/**
	 * Server sections start expanded.
	 */
	public boolean isExpandedByDefault()
	{
		return true;
	}


}
