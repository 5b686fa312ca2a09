/*
 * Builds the list of server performance check groups shown for one server. The constructor reads
 * the shared threshold settings once and fills five candidate groups in a fixed order: CPU,
 * Memory, Disk, Network and ASP.NET. Each check id is mapped to a predefined metric through a
 * static table. A check is added only when the settings hold a value for its id and the server's
 * metric definition contains the mapped metric. Groups that end up with no checks are left out,
 * and callers read the result through getChecklistGroups.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** builds the groups of enabled performance checks for a server */
public class ServerPerformanceChecklist {

    /**
     * The five groups are appended in call order, so the list from getChecklistGroups keeps this
     * order minus any group that came out empty.
     */
    public ServerPerformanceChecklist(ServerAnalysisFacade server)
    {
        // One shared settings instance serves every check of this server, so thresholds cannot
        // change partway through building the checklist.
        ServerPerformanceChecklistSettings settings = ServerPerformanceChecklistSettings.getInstance();
        
        createCpuGroup(server, settings);
        createMemoryGroup(server, settings);
        createDiskGroup(server, settings);
        createNetworkGroup(server, settings);
        createDotNetGroup(server, settings);

    }
    
    private void createCpuGroup(ServerAnalysisFacade server, ServerPerformanceChecklistSettings settings) {
        PerformanceChecklistGroup group = new PerformanceChecklistGroup(TextFactory.getText("CPU"));
        createCheck(ID_CPU, group, server, settings);
        createCheck(ID_CPU_QUEUE, group, server, settings);
        createCheck(ID_CPU_SWITCHES, group, server, settings);                
        // A group with no enabled checks is discarded, so the result holds between zero and five
        // groups and never an empty one.
        if (group.getNumberChecks() > 0) {
            _groups.add(group);
        }
    }
    
    private void createMemoryGroup(ServerAnalysisFacade server, ServerPerformanceChecklistSettings settings) {
        PerformanceChecklistGroup group = new PerformanceChecklistGroup(TextFactory.getText("Memory"));
        createCheck(ID_MEMORY, group, server, settings);
        createCheck(ID_MEMORY_READS, group, server, settings);
        createCheck(ID_MEMORY_FAULTS, group, server, settings);                
        if (group.getNumberChecks() > 0) {
            _groups.add(group);
        }
    }
    
    private void createDiskGroup(ServerAnalysisFacade server, ServerPerformanceChecklistSettings settings) {
        PerformanceChecklistGroup group = new PerformanceChecklistGroup(TextFactory.getText("Disk"));
        createCheck(ID_DISK_IOTIME, group, server, settings);
        createCheck(ID_DISK_QUEUE, group, server, settings);
        createCheck(ID_DISK_SERVICE, group, server, settings);                
        if (group.getNumberChecks() > 0) {
            _groups.add(group);
        }
    }
    
    private void createNetworkGroup(ServerAnalysisFacade server, ServerPerformanceChecklistSettings settings) {
        PerformanceChecklistGroup group = new PerformanceChecklistGroup(TextFactory.getText("Network"));
        createCheck(ID_NETWORK_CONN_FAILURES, group, server, settings);
        if (group.getNumberChecks() > 0) {
            _groups.add(group);
        }
    }
    
    private void createDotNetGroup(ServerAnalysisFacade server, ServerPerformanceChecklistSettings settings) {
        PerformanceChecklistGroup group = new PerformanceChecklistGroup(TextFactory.getText("ASP.NET"));
        createCheck(ID_DOTNET_APP_RESTART, group, server, settings);
        createCheck(ID_DOTNET_REJECTED_REQUESTS, group, server, settings);
        createCheck(ID_DOTNET_UNHANDLED_ERRORS, group, server, settings);
        createCheck(ID_DOTNET_ERROR_RATE, group, server, settings);
        createCheck(ID_DOTNET_REQUESTS_NOT_FOUND, group, server, settings);
        createCheck(ID_DOTNET_REQUESTS_NOT_AUTHORIZED, group, server, settings);
        createCheck(ID_DOTNET_REQUESTS_TIMED_OUT, group, server, settings);
        if (group.getNumberChecks() > 0) {
            _groups.add(group);
        }
    }
    
    /**
     * Adds one check to the group, or does nothing. It needs a settings entry for the id and needs
     * the server's definition to contain the metric mapped to that id; findDefinitionIndex
     * returning -1 means the server lacks that metric. If either test fails, nothing is added. For
     * example, if "proc-queue" is configured but the server records no process queue length, no
     * check appears and the CPU group may end up with fewer checks.
     */
    private void createCheck(String id, PerformanceChecklistGroup group, ServerAnalysisFacade server, ServerPerformanceChecklistSettings settings) {
        MetricDefinition def = METRIC_ASSOCIATIONS.get(id);
        if (settings.isCheckEnabled(id) 
         && server.getServerDefinition().findDefinitionIndex(def) >= 0) {
            // The threshold is read only after isCheckEnabled has confirmed that the id has an
            // entry.
            long check_value = settings.getCheckValue(id);
            // The advice text key is the fixed prefix plus the id, with the threshold as its only
            // argument. A threshold of 4 for "disk-queue" looks up
            // "ServerPerformanceChecklist.advice.disk-queue" and formats it with 4.
            group.addCheck(new PerformanceCheck(def, server, check_value, TextFactory.getText("ServerPerformanceChecklist.advice." + id, new Object[] { Long.valueOf(check_value) })));
        }
    }
    
    /**
     * This is the internal list itself, not a copy, so changes a caller makes to it also change
     * this checklist.
     */
    public List<PerformanceChecklistGroup> getChecklistGroups()
    {
        return _groups;
    }
    
    /**
     * An id with no entry in the table makes get return null, and the following getName call then
     * throws NullPointerException.
     */
    public static String getName(String id) {
        return METRIC_ASSOCIATIONS.get(id).getName();
    }
    
    /**
     * These ids serve as keys in the settings file, as keys of the metric table and as suffixes of
     * the advice text keys, so renaming one affects all three lookups.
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

    /**
     * Field initializers run before the constructor body, so this list already exists when the
     * create methods add groups, even though it is declared below them.
     */
    private List<PerformanceChecklistGroup> _groups = new ArrayList<PerformanceChecklistGroup>();
    /**
     * Filled once by the static block below, with one entry for each of the seventeen ID
     * constants; createCheck and getName read it but never change it.
     */
    private static HashMap<String,MetricDefinition> METRIC_ASSOCIATIONS = new HashMap<String,MetricDefinition>();
    static {
        METRIC_ASSOCIATIONS.put(ID_CPU, PredefinedMetricDefinition.CPU_PCT);
        METRIC_ASSOCIATIONS.put(ID_CPU_QUEUE, PredefinedMetricDefinition.CPU_PROCESS_QUEUE_LENGTH);
        METRIC_ASSOCIATIONS.put(ID_CPU_SWITCHES, PredefinedMetricDefinition.CPU_CONTEXT_SWITCHES_PERSEC);
        METRIC_ASSOCIATIONS.put(ID_MEMORY, PredefinedMetricDefinition.MEMORY_PCT);
        METRIC_ASSOCIATIONS.put(ID_MEMORY_READS, PredefinedMetricDefinition.MEMORY_PAGE_READS_PERSEC);
        METRIC_ASSOCIATIONS.put(ID_MEMORY_FAULTS, PredefinedMetricDefinition.MEMORY_MAJOR_PAGE_FAULTS_PERSEC);
        METRIC_ASSOCIATIONS.put(ID_DISK_IOTIME, PredefinedMetricDefinition.DISK_PCT_IOTIME);
        METRIC_ASSOCIATIONS.put(ID_DISK_QUEUE, PredefinedMetricDefinition.DISK_QUEUE_LENGTH);
        METRIC_ASSOCIATIONS.put(ID_DISK_SERVICE, PredefinedMetricDefinition.DISK_AVG_SERVICE_TIME);
        METRIC_ASSOCIATIONS.put(ID_NETWORK_CONN_FAILURES, PredefinedMetricDefinition.TCP_CONNECTION_FAILURES);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_APP_RESTART, PredefinedMetricDefinition.ASPDOTNET_APP_RESTARTS);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_REJECTED_REQUESTS, PredefinedMetricDefinition.ASPDOTNET_REQUESTS_REJECTED);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_UNHANDLED_ERRORS, PredefinedMetricDefinition.ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_ERROR_RATE, PredefinedMetricDefinition.ASPDOTNET_APP_TOTAL_ERROR_RATE);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_REQUESTS_NOT_FOUND, PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_NOT_FOUND);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_REQUESTS_NOT_AUTHORIZED, PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_REQUESTS_TIMED_OUT, PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_TIMED_OUT);
    }

}
