/*
 * Builds per-host usage statistics for a load test. analyzeHosts lists every host that the load
 * profile's transactions go to, plus every monitored server, and then creates one facade per host.
 * Each constructor walks the whole load profile again with a HostCounter to count that host's
 * testcases, pages and URLs, and it looks up the server monitor type. The counts are stored as
 * formatted strings ready for display. getHost returns the host a transaction targets, and a
 * constant Host header filter takes precedence over the recorded header.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.LoadProfileEnumerator;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.HeaderValueConstantFilter;

import java.util.ArrayList;
import java.util.HashMap;

public class HostAnalysisFacade
{    
    public HostAnalysisFacade(String name, LoadtestAnalysisFacade loadtest_analysis)
    {
        _name = name;
        
        HostCounter counter = new HostCounter(name);
        // Enumeration calls the counter's callbacks for each entry, testcase, page and
        // transaction, so the counts are complete once enumerate returns.
        LoadProfileEnumerator enumerator = new LoadProfileEnumerator(loadtest_analysis.getResult().getLoadProfile(), counter);
        enumerator.enumerate();
        
        _testcases = NumberUtil.formatInteger(counter._testcases);
        _pages = NumberUtil.formatInteger(counter._pages);
        _urls = NumberUtil.formatInteger(counter._urls);
        
        // Hosts with no matching monitored server report the looked-up text for "none".
        _monitor_type = TextFactory.getText("none");
        for (ServerAnalysisFacade server : loadtest_analysis.getServers())
        {
            // This is an exact, case-sensitive match. analyzeHosts stores a monitored server's own
            // spelling as the host name, so the match succeeds for those hosts.
            if (_name.equals(server.getName()))
            {
                _monitor_type = server.getServerDefinition().serverMonitorType().toString();
                break;
            }
        }
   }    

    
    
    
    public String getName()
    {
        return _name;
    }
    
    
    
    
    public String getNumberTestcases()
    {
        return _testcases;
    }
    
    
    public String getNumberPages()
    {
        return _pages;
    }
    
    
    public String getNumberUrls()
    {
        return _urls;
    }
    
    
    
    public String getMonitorType()
    {
        return _monitor_type;
    }
    
    
    
    
    
    
    public static ArrayList<HostAnalysisFacade> analyzeHosts(LoadtestAnalysisFacade loadtest_analysis)
    {
        ArrayList<HostAnalysisFacade> hosts = new ArrayList<HostAnalysisFacade>();
        
        // enumerate the loadprofile and find the hosts
        HostListAnalyzer analyzer = new HostListAnalyzer();
        LoadProfileEnumerator enumerator = new LoadProfileEnumerator(loadtest_analysis.getResult().getLoadProfile(), analyzer);
        enumerator.enumerate();
   
        // This is the analyzer's own map, not a copy, so the server names added below also appear
        // in analyzer._hosts.values().
        HashMap<String,String> hostnames = analyzer._hosts;
        
        // Add any host names from servers that are being monitored but for which
        // no requests were made.
        for (ServerAnalysisFacade server : loadtest_analysis.getServers())
        {
            // Keys are lowercase, as in the analyzer, so a server that matches a request host
            // replaces that entry instead of duplicating it, and the server's spelling becomes the
            // display name.
            hostnames.put(server.getName().toLowerCase(), server.getName());
        }
        
        // for each host, initialize stats about their usage
        for (Object hostname : analyzer._hosts.values())
        {
            // Each facade enumerates the load profile again, so the cost grows with the number of
            // hosts times the profile size.
            hosts.add(new HostAnalysisFacade((String)hostname, loadtest_analysis));
        }

        return hosts;
    }
    
    
    
    public static String getHost(HttpTransaction txn)
    {
        // If a constant-value filter is set on the Host header, its value is used in place of the
        // header recorded in the request.
        HeaderValueConstantFilter host_override_filter = txn.getFilters().findHeaderValueConstantFilter(HeaderID.HOST);
        if (host_override_filter == null)
        {
            return txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST);
        }
        else
        {
            return new String(host_override_filter.getValue());
        }
        
    }

    

    private String _name;
    private String _testcases;
    private String _pages;
    private String _urls;
    private String _monitor_type;


}
