/*
 * Describes the metrics of one monitored server: its name, its monitor type, an optional data
 * block holding its log, and a three-state merge flag.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.servers.ServerMonitorType;

public class ServerMetricDefinition extends MetricSetDefinition
{
    private static final long serialVersionUID = 1612746004256049213L;
    
    
    
    public ServerMetricDefinition(int set_id, String name, ServerMonitorType server_monitor_type)
    {
        super(set_id);
        setName(name);
        // setName has already run at this point, but a null monitor type still makes the
        // constructor fail.
        if (server_monitor_type == null)
        {
            throw new NullPointerException();
        }
        _server_monitor_type = server_monitor_type;
    }
    
    
    
    public ServerMonitorType serverMonitorType()
    {
        // Falls back to LEGACY whenever the field is null, so callers never get null.
        return _server_monitor_type == null ? ServerMonitorType.LEGACY : _server_monitor_type;
    }
    
    
    
    public Boolean hasMergeCompleted()
    {
        return _merge_completed;
    }
    
    
    
    public boolean hasMergePending()
    {
        // Only an explicit FALSE means pending; both null and TRUE give false.
        return Boolean.FALSE.equals(_merge_completed);
    }
    
    
    
    
    public void setMergeCompleted(Boolean completed)
    {
        _merge_completed = completed;
    }
    
    
    
    /**
     * Sets the optional data block that was used to hold a server log.
     */
    public synchronized void setLogFile(DataBlock log)
    {
        _log_file = log;
    }
    
    
    
    /**
     * Returns the data block that contains the log file, optionally null.
     */
    public synchronized DataBlock getLogFile()
    {
        return _log_file;
    }
    

    
    private DataBlock _log_file = null;
    
    private final ServerMonitorType _server_monitor_type;
    
    /**
     * Three states: null until setMergeCompleted is called with a value, FALSE while a merge is
     * pending, and TRUE once it is done.
     */
    private Boolean _merge_completed = null;
}
