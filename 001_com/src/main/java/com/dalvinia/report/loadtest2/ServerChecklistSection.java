/*
 * Fills the data provider of a report template with a performance checklist for each server.
 * initializeDataProvider walks the analysis's servers, then each server's checklist groups, then
 * each group's checks, and stores every value under a key built from counters that start at 1,
 * such as server2.group1.check3.name. Each level also stores the list of its child keys (servers,
 * serverN.groups, serverN.groupM.checks), so a template can follow the hierarchy by reading those
 * lists.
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

public class ServerChecklistSection extends ReportSection 
{
  /**
   * Set by the constructor and read only by initializeDataProvider, which takes the server list
   * from it.
   */
  private LoadtestAnalysisFacade _analysis;
  
  public static final String REPORT_ID = "server-checklist";
  
  public ServerChecklistSection(ReportSection parent,
                                LoadtestAnalysisFacade analysis)
  {
    super(parent, REPORT_ID);
    
    _analysis = analysis;
  }
  
  protected String getTemplateName() { return "loadtest/ServerChecklist.html"; }
  
  public String getTitle() { return TextFactory.getText("Checklist"); }
  public String getDescription() 
  {
    return TextFactory.getText("ServerChecklistSection.description"); 
  }
  
  /**
   * This section starts expanded, unlike ServerMetricsSection.
   */
  public boolean isExpandedByDefault() { return true; }
  
  protected void initializeDataProvider(ReportSectionDataProvider provider)
  {
    super.initializeDataProvider(provider);
    
    provider.addLink("checklist_help", 
                     getHelpLink("report_server_checklist.html"));
    
    List<String> servers = new ArrayList<String>();
    // The counters start at 1 and restart under each parent, so group1 occurs under every server
    // that has groups. A key is unique only because it carries its parent's prefix.
    int server_num = 1;
    
    for(ServerAnalysisFacade server : _analysis.getServers())
    {
      String server_key = "server"+server_num;
      servers.add(server_key);
      
      provider.addString(server_key+".name", server.getName());

      List<String> groups = new ArrayList<String>();
      int group_num = 1;
      
      for(PerformanceChecklistGroup group : server.getChecklist().getChecklistGroups())
      {
        // For example, with server_key server2 and group_num 3 the key is server2.group3, and its
        // checks become server2.group3.check1, server2.group3.check2 and so on.
        String group_key = server_key+".group"+group_num;
        groups.add(group_key);
        
        provider.addString(group_key+".name", group.getName());
        provider.addBoolean(group_key+".alert", group.isAlert());
        
        List<String> checks = new ArrayList<String>();
        int check_num = 1;
        
        for(PerformanceCheck check : group.getChecks())
        {
          String check_key = group_key+".check"+check_num;
          checks.add(check_key);
          
          provider.addString(check_key+".name", check.getName());
          provider.addString(check_key+".value", check.getValue());
          provider.addString(check_key+".comment", check.getComment());
          provider.addBoolean(check_key+".alert", check.isAlert());
          
          check_num++;
        }
        
        // This list is stored after the loop ends, so a group with no checks still gets an empty
        // list under its key.
        provider.addStringList(group_key+".checks", checks);
        
        group_num++;
      }
      
      provider.addStringList(server_key+".groups", groups);
      
      server_num++;
    }
    
    // The top-level list is added last. With no servers it is stored empty.
    provider.addStringList("servers", servers);
  }
}
