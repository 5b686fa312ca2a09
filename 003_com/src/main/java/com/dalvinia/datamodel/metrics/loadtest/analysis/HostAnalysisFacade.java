package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.LoadProfileEnumerator;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.HeaderValueConstantFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class HostAnalysisFacade
{
    private String _name;
    private String _testcases;
    private String _pages;
    private String _urls;
    private String _monitor_type;

    /**
     * Each instance enumerates the whole load profile again. analyzeHosts therefore does one full
     * pass per host.
     */
    public HostAnalysisFacade(String host, LoadtestAnalysisFacade results)
    {
        _name = host;
        HostCounter counter = new HostCounter(host);
        LoadProfileEnumerator rover = new LoadProfileEnumerator(results.getResult().getLoadProfile(), counter);
        rover.enumerate();

        _testcases = NumberUtil.formatInteger(counter._testcases);
        _pages = NumberUtil.formatInteger(counter._pages);
        _urls = NumberUtil.formatInteger(counter._urls);
        // Stays "none" unless a server's name equals the host exactly, including case. The first
        // matching server wins.
        _monitor_type = TextFactory.getText("none");

        Iterator<ServerAnalysisFacade> server_rover = results.getServers().iterator();

        while(server_rover.hasNext()) {
            ServerAnalysisFacade server = server_rover.next();
            if (_name.equals(server.getName())) {
                _monitor_type = server.getServerDefinition().serverMonitorType().toString();
                break;
            }
        }
    }

    public String getName() { return _name; }

    public String getNumberTestcases() { return _testcases; }

    public String getNumberPages() { return _pages; }

    public String getNumberUrls() { return _urls; }

    public String getMonitorType() { return _monitor_type; }

    /**
     * Servers are added after the profile's hosts, under a lowercased key. A server therefore
     * replaces an entry under the same key with its own spelling. The analyzer's map is modified
     * in place. There is one facade per key, in HashMap order, which is unspecified.
     */
    public static ArrayList<HostAnalysisFacade> analyzeHosts(LoadtestAnalysisFacade results)
    {
        ArrayList<HostAnalysisFacade> list = new ArrayList<HostAnalysisFacade>();

        HostListAnalyzer analyzer = new HostListAnalyzer();
        new LoadProfileEnumerator(results.getResult().getLoadProfile(), analyzer).enumerate();

        HashMap<String, String> host_map = analyzer._hosts;

        Iterator<ServerAnalysisFacade> rover = results.getServers().iterator();
        while(rover.hasNext()){
            ServerAnalysisFacade server = rover.next();
            host_map.put(server.getName().toLowerCase(), server.getName());
        }

        Iterator<String> rover2 = host_map.values().iterator();
        while(rover2.hasNext())
            list.add(new HostAnalysisFacade(rover2.next(), results));

        return list;
    }

    /** Returns the name of the host. If the transaction has a header value constant filter for
     * the HOST header, this will be the constant host name used. Otherwise, the host name will be
     * gotten from the HOST header (which may not be present if the request was HTTP/1.0) */
    public static String getHost(HttpTransaction txn)
    {
        // First check the HeaderValueConstantFilters. If there is one for the HOST header,
        // use that value in place of the original value. Otherwise, use the actual HOST
        // header value.
        HeaderValueConstantFilter host_filter =
            txn.getFilters().findHeaderValueConstantFilter(HeaderID.HOST);
        // A HOST constant filter takes precedence. Without one, the result may be null when the
        // request has no HOST header.
        if (host_filter == null)
            return txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST);
        else
            return new String(host_filter.getValue());
    }
}

// EOF
