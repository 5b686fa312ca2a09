/*
 * Builds the threshold checks for one server from the shared ServerPerformanceChecklistSettings,
 * arranged in groups for CPU, memory, disk, network and ASP.NET, in that order. Each check id maps
 * through METRIC_ASSOCIATIONS to one predefined metric. A check is added only when the settings
 * enable its id and the server's metric definition contains that metric, and the stored value
 * becomes its threshold. A group that ends up with no checks is left out, so getChecklistGroups
 * may return fewer than five groups, or none.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A checklist that performs various analysis checks on data from the server.
 *
 */

public class ServerPerformanceChecklist
{
    /**
     * Each id is the key of its threshold in the settings file, the key into METRIC_ASSOCIATIONS
     * and the suffix of its advice text key.
     */
    public static final String ID_CPU = "proc";
    public static final String ID_CPU_QUEUE = "proc-queue";
    public static final String ID_CPU_SWITCHES = "proc-switch";
    public static final String ID_MEMORY = "memory";
    public static final String ID_MEMORY_READS = "mem-reads";
    public static final String ID_MEMORY_FAULTS = "mem-faults";
    public static final String ID_DISK_IOTIME = "disk-iotime";
    public static final String ID_DISK_QUEUE = "disk-queue";
    public static final String ID_DISK_SERVICE = "disk-service";
    public static final String ID_NETWORK_CONN_FAILURES = "net-connfail";
    public static final String ID_DOTNET_APP_RESTART = "dotnet-appstart";
    public static final String ID_DOTNET_REJECTED_REQUESTS = "dotnet-rejreq";
    public static final String ID_DOTNET_UNHANDLED_ERRORS = "dotnet-unhanderr";
    public static final String ID_DOTNET_ERROR_RATE = "dotnet-errate";
    public static final String ID_DOTNET_REQUESTS_NOT_FOUND = "dotnet-reqnotfound";
    public static final String ID_DOTNET_REQUESTS_NOT_AUTHORIZED = "dotnet-reqnotauth";
    public static final String ID_DOTNET_REQUESTS_TIMED_OUT = "dotnet-timeout";
    
    public ServerPerformanceChecklist (ServerAnalysisFacade server)
    {
        // Settings are fetched once from the shared instance, and the order of the calls below
        // fixes the order of the groups returned.
        ServerPerformanceChecklistSettings settings = ServerPerformanceChecklistSettings.getInstance();
        createCpuGroup(server,settings);
        createMemoryGroup(server,settings);
        createDiskGroup(server,settings);
        createNetworkGroup(server,settings);
        createDotNetGroup(server,settings);
    }
    
    private void createCpuGroup(ServerAnalysisFacade  server, ServerPerformanceChecklistSettings  settings)
    {
        // The group title goes through TextFactory, and the checks are tried in the order listed.
        PerformanceChecklistGroup group = new PerformanceChecklistGroup(TextFactory.getText("CPU"));
        
        createCheck(ID_CPU,group,server,settings);
        createCheck(ID_CPU_QUEUE,group,server,settings);
        createCheck(ID_CPU_SWITCHES,group,server,settings);

        // The group stays out of the list when none of its checks applied, either because they are
        // disabled or because the server lacks those metrics.
        if (group.getNumberChecks() > 0)
        {
            _groups.add(group);
        }
    }

    private void createMemoryGroup(ServerAnalysisFacade  server, ServerPerformanceChecklistSettings  settings)
    {
        PerformanceChecklistGroup group = new PerformanceChecklistGroup(TextFactory.getText("Memory"));
        
        createCheck(ID_MEMORY,group,server,settings);
        createCheck(ID_MEMORY_READS,group,server,settings);
        createCheck(ID_MEMORY_FAULTS,group,server,settings);

        if (group.getNumberChecks() > 0)
        {
            _groups.add(group);
        }
    }
    
    private void createDiskGroup(ServerAnalysisFacade  server, ServerPerformanceChecklistSettings  settings)
    {
        PerformanceChecklistGroup group = new PerformanceChecklistGroup(TextFactory.getText("Disk"));
        
        createCheck(ID_DISK_IOTIME,group,server,settings);
        createCheck(ID_DISK_QUEUE,group,server,settings);
        createCheck(ID_DISK_SERVICE,group,server,settings);

        if (group.getNumberChecks() > 0)
        {
            _groups.add(group);
        }
    }

    private void createNetworkGroup(ServerAnalysisFacade  server, ServerPerformanceChecklistSettings  settings)
    {
        PerformanceChecklistGroup group = new PerformanceChecklistGroup(TextFactory.getText("Network"));
        
        // Only one network check exists, so this group appears only when connection failures are
        // both enabled and measured.
        createCheck(ID_NETWORK_CONN_FAILURES,group,server,settings);

        if (group.getNumberChecks() > 0)
        {
            _groups.add(group);
        }
    }
    
    private void createDotNetGroup(ServerAnalysisFacade  server, ServerPerformanceChecklistSettings  settings)
    {
        PerformanceChecklistGroup group = new PerformanceChecklistGroup(TextFactory.getText("ASP.NET"));
        
        createCheck(ID_DOTNET_APP_RESTART,group,server,settings);
        createCheck(ID_DOTNET_REJECTED_REQUESTS,group,server,settings);
        createCheck(ID_DOTNET_UNHANDLED_ERRORS,group,server,settings);
        createCheck(ID_DOTNET_ERROR_RATE,group,server,settings);
        createCheck(ID_DOTNET_REQUESTS_NOT_FOUND,group,server,settings);
        createCheck(ID_DOTNET_REQUESTS_NOT_AUTHORIZED,group,server,settings);
        createCheck(ID_DOTNET_REQUESTS_TIMED_OUT,group,server,settings);

        if (group.getNumberChecks() > 0)
        {
            _groups.add(group);
        }
    }
    
    /**
     * Example: with 'proc' set to 80 in the settings and CPU_PCT among the server's metrics, a
     * PerformanceCheck on CPU_PCT with threshold 80 is added. Its advice text is looked up under
     * 'ServerPerformanceChecklist.advice.proc' with 80 as its argument. If 'proc' has no value or
     * the server lacks CPU_PCT, nothing is added and no error is raised.
     */
    private void createCheck (String                        id, 
                              PerformanceChecklistGroup     group, 
                              ServerAnalysisFacade          server, 
                              ServerPerformanceChecklistSettings   settings)
    {
        MetricDefinition def = METRIC_ASSOCIATIONS.get(id);
        // The settings test comes first, so the server definition is searched only for metrics
        // whose checks are enabled.
        if (settings.isCheckEnabled(id))
        {
            if (server.getServerDefinition().findDefinitionIndex(def) >= 0)
            {
                // isCheckEnabled only proved that a value is present; it is read as a long here.
                long check_value = settings.getCheckValue(id);
                group.addCheck(new PerformanceCheck(
                        def, 
                        server, 
                        check_value, 
                        TextFactory.getText(
                                "ServerPerformanceChecklist.advice." + id, 
                                new Object[] {Long.valueOf(check_value)})));
            }
        }
    }
    
    public List<PerformanceChecklistGroup> getChecklistGroups()
    {
        // Returns the internal list itself, so changes made by the caller alter this checklist.
        return _groups;
    }
    
    public static String getName(String id)
    {
        // The id must be one of the ID constants; any other id finds no metric, and the getName
        // call then fails with a NullPointerException.
        return METRIC_ASSOCIATIONS.get(id).getName();
    }

    /**
     * Holds only non-empty groups, in the order the create methods added them.
     */
    private List<PerformanceChecklistGroup> _groups = new ArrayList();
    /**
     * Filled once in the static block with exactly one metric per ID constant; instances only read
     * it.
     */
    private static HashMap<String,MetricDefinition>     METRIC_ASSOCIATIONS = new HashMap();
    
    static
    {
        METRIC_ASSOCIATIONS.put(ID_CPU,PredefinedMetricDefinition.CPU_PCT);
        METRIC_ASSOCIATIONS.put(ID_CPU_QUEUE,PredefinedMetricDefinition.CPU_PROCESS_QUEUE_LENGTH);
        METRIC_ASSOCIATIONS.put(ID_CPU_SWITCHES,PredefinedMetricDefinition.CPU_CONTEXT_SWITCHES_PERSEC);
        METRIC_ASSOCIATIONS.put(ID_MEMORY,PredefinedMetricDefinition.MEMORY_PCT);
        METRIC_ASSOCIATIONS.put(ID_MEMORY_READS,PredefinedMetricDefinition.MEMORY_PAGE_READS_PERSEC);
        METRIC_ASSOCIATIONS.put(ID_MEMORY_FAULTS,PredefinedMetricDefinition.MEMORY_MAJOR_PAGE_FAULTS_PERSEC);
        METRIC_ASSOCIATIONS.put(ID_DISK_IOTIME,PredefinedMetricDefinition.DISK_PCT_IOTIME);
        METRIC_ASSOCIATIONS.put(ID_DISK_QUEUE,PredefinedMetricDefinition.DISK_QUEUE_LENGTH);
        METRIC_ASSOCIATIONS.put(ID_DISK_SERVICE,PredefinedMetricDefinition.DISK_AVG_SERVICE_TIME);
        METRIC_ASSOCIATIONS.put(ID_NETWORK_CONN_FAILURES,PredefinedMetricDefinition.TCP_CONNECTION_FAILURES);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_APP_RESTART,PredefinedMetricDefinition.ASPDOTNET_APP_RESTARTS);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_REJECTED_REQUESTS,PredefinedMetricDefinition.ASPDOTNET_REQUESTS_REJECTED);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_UNHANDLED_ERRORS,PredefinedMetricDefinition.ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_ERROR_RATE,PredefinedMetricDefinition.ASPDOTNET_APP_TOTAL_ERROR_RATE);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_REQUESTS_NOT_FOUND,PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_NOT_FOUND);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_REQUESTS_NOT_AUTHORIZED,PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_REQUESTS_TIMED_OUT,PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_TIMED_OUT);
    }
}
