/*
 * Fills the data for the server summary template with numbered key groups: "host1", "host2" and so
 * on for each host in the analysis, with name, test case, page and URL counts and monitor type.
 * When the analysis has servers, it adds "server1", "server2" and so on with peak CPU, memory,
 * disk and network, and lists of the generated prefixes so the template can iterate over them.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.HostAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

import java.util.ArrayList;

public class ServerSummarySection extends ReportSection
{
	private LoadtestAnalysisFacade _analysis;
	public static final String REPORT_ID = "server-summary";
	public ServerSummarySection(ReportSection parent, LoadtestAnalysisFacade analysis)
	{
		super(parent,REPORT_ID);
		_analysis=analysis;
	}

	protected String getTemplateName()
	{
		return "loadtest/ServerSummary.html";
	}

	public String getTitle()
	{
		return TextFactory.getText("Summary");
	}
	
	public String getDescription()
	{
		return TextFactory.getText("ServerSummarySection.coverage.description");
	}

	public boolean isExpandedByDefault()
	{
		return true;
	}

	protected void initializeDataProvider(ReportSectionDataProvider dataProvider)
	{
		super.initializeDataProvider(dataProvider);
		
		// Numbering starts at 1, so the first host's keys are "host1.name", "host1.num_tcs" and so
		// on.
		int hostCount=1;
		ArrayList<String> hostNames=new ArrayList<String>();
		for(HostAnalysisFacade host : _analysis.getHosts())
		{
			String hostName="host" + hostCount;
			hostNames.add(hostName);
			dataProvider.addString(hostName + ".name",host.getName());
			dataProvider.addString(hostName + ".num_tcs",host.getNumberTestcases());
			dataProvider.addString(hostName + ".num_pgs",host.getNumberPages());
			dataProvider.addString(hostName + ".num_urls",host.getNumberUrls());
			dataProvider.addString(hostName + ".monitor",host.getMonitorType());
			hostCount++;
		}
		// The hosts list is added even when the analysis has no hosts, in which case it is empty.
		dataProvider.addStringList("hosts",hostNames);

		// "has_servers" is set in both branches so the template can test it; the "servers" list
		// exists only when it is true.
		if(_analysis.getServers().size() > 0)
		{
			dataProvider.addBoolean("has_servers",true);
			ArrayList<String> serverNames=new ArrayList<String>();
			int serverCount=1;
			for(ServerAnalysisFacade server : _analysis.getServers())
			{
				// Server keys are numbered from 1 in the analysis's iteration order, the same way
				// as the host keys.
				String serverName="server" + serverCount;
				serverNames.add(serverName);
				dataProvider.addString(serverName + ".name",server.getName());
				dataProvider.addString(serverName + ".pk_cpu",server.getPeakCPU());
				dataProvider.addString(serverName + ".pk_mem",server.getPeakMemory());
				dataProvider.addString(serverName + ".pk_dsk",server.getPeakDisk());
				dataProvider.addString(serverName + ".pk_net",server.getPeakNetwork());
				serverCount++;
			}
			
			dataProvider.addStringList("servers",serverNames);
		}
		else
		{
			dataProvider.addBoolean("has_servers",false);
		}
	}

}
