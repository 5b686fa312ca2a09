package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;

import java.util.List;

/**
 * A facade that represents analysis data for a webserver or application server.
 *
 */

public class ServerAnalysisFacade extends MetricSetAnalysisFacade
{
    /**
     * set_def is passed to the superclass as _set_def. That is why getServerDefinition() can cast
     * it back to ServerMetricDefinition.
     */
    public ServerAnalysisFacade (LoadtestAnalysisFacade analysis, ServerMetricDefinition set_def, IMetricSet metric_set)
    {
        super(set_def, metric_set);
        _analysis = analysis;
    }
    
    public ServerMetricDefinition getServerDefinition()
    {
        return (ServerMetricDefinition)_set_def;
    }
    
    /**
     * Returns the name of this server.
     */
    public String getName()
    {
        return getSetDefinition().getName();
    }
    
	/**
	 * Returns the peak CPU utilization (in percentage) for this server for display in reports.
	 */
    public String getPeakCPU ()
    {
        // Returns "n/a" when this server's definition has no CPU metric, rather than computing a
        // maximum over a metric that is absent.
        if (_set_def.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT) == -1)
        {
            return "n/a";   
        }
        return renderMetricMaximum(PredefinedMetricDefinition.CPU_PCT);
    }

	/**
	 * Returns the peak memory utilization (in percentage) for this server for display
	 * in reports.
	 */
    public String getPeakMemory ()
    {
        if (_set_def.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT) == -1)
        {
            return "n/a";   
        }        
        return renderMetricMaximum(PredefinedMetricDefinition.MEMORY_PCT);
    }

	/**
	 * Returns the peak disk utilization for this server for display in reports.
	 */
	public String getPeakDisk ()
    {
        if (_set_def.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME) == -1)
        {
            return "n/a";   
        }        
        return renderMetricMaximum(PredefinedMetricDefinition.DISK_PCT_IOTIME);
	}

	/**
	 * Returns the peak network utilization (bytes transmitted per second) for this server for
	 * display in reports.
	 */
	public String getPeakNetwork ()
    {
        if (_set_def.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC) == -1)
        {
            return "n/a";   
        }        
        return renderMetricMaximum(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC);
	}
	
	/**
	 * Returns a ServerPerformanceChecklist instance that contains all of the server
	 * checks performed by the analysis.
	 */
	public ServerPerformanceChecklist getChecklist()
	{
	    if (_checklist == null)
	    {
	        _checklist = new ServerPerformanceChecklist(this);
	    }
	    return _checklist;
	}
	
	/**
	 * Returns a metric set definition that contains the metrics for this server,
	 * grouped by user level.
	 */
	public MetricSetDefinition getUserlevelSetDefinition ()
	{
	    // Built on the first call. getUserlevelMetricSet() shares the same initialization.
	    initUserlevelData();
	    return _userlevel_set_def;
	}

	/**
	 * Returns a metric set that contains the metrics for this server, grouped
	 * by user level. See getUserlevelSetDefinition() for this set's definition.
	 * @see #getUserlevelSetDefinition()
	 */
	public IMetricSet getUserlevelMetricSet ()
	{
        initUserlevelData();
        return _userlevel_set;
	}
	
	/**
	 * Initializes the user-level-related members.
	 * @see #getUserlevelSetDefinition()
	 * @see #getUserlevelMetricSet()
	 */
	private void initUserlevelData()
	{
	    // _userlevel_set is the done flag. _userlevel_set_def is assigned before the merge, so if
	    // the merge fails, the next call rebuilds both.
	    if (_userlevel_set != null)
	    {
	        return;
	    }
        //  Merge the measured values to one row per user level.
        _userlevel_set_def = new MetricSetDefinition(0, getSetDefinition());
        // The analysis user levels decide how rows are grouped, one merged row per level.
        List<UserLevel> user_levels = _analysis.getAnalysisUserLevels();
        UserLevelMergedMetricSetFactory merger = new UserLevelMergedMetricSetFactory(user_levels);	        
        _userlevel_set = merger.createMergedMetricSet(
                _userlevel_set_def, 
                getMetricSet(), 
                _analysis.getResult());
        //  Remove elapsed time from the merged set.
        int index = _userlevel_set_def.findDefinitionIndex(
                PredefinedMetricDefinition.ELAPSED_TIME);
        // A negative index means the merged definition has no elapsed-time metric, so there is
        // nothing to remove.
        if (index >= 0)
        {
            // Both the definition and the merged set are passed, so the metric is dropped from
            // both.
            _userlevel_set_def.removeMetric(_userlevel_set, index);
        }	        
	}
	
	private LoadtestAnalysisFacade      _analysis;
	private ServerPerformanceChecklist  _checklist;
	private MetricSetDefinition         _userlevel_set_def;
	private IMetricSet                  _userlevel_set;
}
