/*
 * Renders the per-server performance checklist of a load test report. initializeDataProvider walks
 * the servers, each server's checklist groups and each group's checks. It writes their values
 * under nested numbered keys and adds, at every level, a list of the child keys so the template
 * can iterate server, then group, then check. The section reports itself as expanded by default
 * and links to a checklist help page.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PerformanceCheck;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PerformanceChecklistGroup;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Report section containing the server checklist
 */
public class ServerChecklistSection 
	extends ReportSection
{
	private LoadtestAnalysisFacade _analysis;
	public static final String REPORT_ID = "server-checklist";
	
	public ServerChecklistSection(ReportSection parent, LoadtestAnalysisFacade analysis)
	{
		super(parent, REPORT_ID);
		_analysis = analysis;
	}
	
	@Override
	protected String getTemplateName()
	{
		return "loadtest/ServerChecklist.html";
	}

	@Override
	public String getTitle() 
	{
		return TextFactory.getText("Checklist");
	}

	@Override
	public String getDescription()
	{
		return TextFactory.getText("ServerChecklistSection.description");
	}
	
	public boolean isExpandedByDefault()
	{
		// A constant true, with no dependency on the analysis.
		return true;
	}
	
	@Override
	protected void initializeDataProvider(ReportSectionDataProvider provider)
	{
		super.initializeDataProvider(provider);

		provider.addLink("checklist_help", getHelpLink("report_server_checklist.html"));
		
		List<String> servers = new ArrayList<String>();
		int server_num = 1;
		for (ServerAnalysisFacade server : _analysis.getServers()) {
			// Keys are numbered from 1 in iteration order at each level. So the second check of
			// the first group of the first server has its value under server1.group1.check2.value.
			String server_key = new StringBuilder("server").append(server_num).toString();
			servers.add(server_key);
			
			provider.addString(new StringBuilder(server_key).append(".name").toString(), server.getName());
			
			List<String> groups = new ArrayList<String>();
			int group_num = 1;
			for (PerformanceChecklistGroup group : server.getChecklist().getChecklistGroups()) {
				String group_key = new StringBuilder(server_key).append(".group").append(group_num).toString();
				groups.add(group_key);
				
				provider.addString(new StringBuilder(group_key).append(".name").toString(), group.getName());
				// A group carries its own alert flag, stored apart from the alert flags of its
				// checks.
				provider.addBoolean(new StringBuilder(group_key).append(".alert").toString(), group.isAlert());
				
				List<String> checks = new ArrayList<String>();
				int check_num = 1;
				for (PerformanceCheck check : group.getChecks()) {
					String check_key = new StringBuilder(group_key).append(".check").append(check_num).toString();
					checks.add(check_key);
					
					provider.addString(new StringBuilder(check_key).append(".name").toString(), check.getName());
					provider.addString(new StringBuilder(check_key).append(".value").toString(), check.getValue());
					provider.addString(new StringBuilder(check_key).append(".comment").toString(), check.getComment());
					provider.addBoolean(new StringBuilder(check_key).append(".alert").toString(), check.isAlert());
					
					check_num++;
				}
				// This list is added even for a group with no checks, so it is empty rather than
				// missing. The goals section instead omits its empty failed and noeval lists.
				provider.addStringList(new StringBuilder(group_key).append(".checks").toString(), checks);
				
				group_num++;
			}

			// Groups follow the same rule: a server with no checklist groups still gets an empty
			// groups list.
			provider.addStringList(new StringBuilder(server_key).append(".groups").toString(), groups);

			server_num++;
		}
		
		// This top-level list is the entry point; every other key is reached through the names it
		// holds.
		provider.addStringList("servers", servers);
	}
}
